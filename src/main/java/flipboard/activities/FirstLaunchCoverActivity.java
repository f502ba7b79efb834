/*
 * Shows the first-launch cover screen and sends the user on from there. The continue button leads
 * to the topic picker, and a Play Store referral URL that resolves in time leads straight to a
 * deep link. onCreate wires the button, reads the navigation source and partner id from the
 * intent, and counts showings in the shared preference app_view_count. onResume reports that count
 * on each entry and cancels the reminder notification. onDestroy schedules the reminder again
 * while the app is still in its first launch.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import flipboard.gui.FirstLaunchCoverView;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.BuildInfo;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.DeepLinkHandler;
import flipboard.util.Log;
import flipboard.util.UsageTracker;

import rx.Observable;

public class FirstLaunchCoverActivity extends FlipboardActivity {

    /**
     * Both fields are read from the intent later in onCreate, after the click listener is
     * attached. The listener reads them only when clicked, so they are set by then. Either may be
     * null when its extra is absent.
     */
    String navFrom;
    String partnerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animateOpen = false;
        final FirstLaunchCoverView coverView = new FirstLaunchCoverView(this);
        setContentView(coverView);

        coverView.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a successful exit from the cover before opening the topic picker. The cover
                // itself is not finished here.
                UsageEvent.create(UsageEvent.EventAction.exit,
                        UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "cover")
                        .set(UsageEvent.CommonEventData.success, 1)
                        .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .set(UsageEvent.CommonEventData.partner_id, partnerId)
                        .submit();
                TopicPickerActivity.start(FirstLaunchCoverActivity.this);
            }
        });

        Intent intent = getIntent();
        // The reminder click is reported, and then the extra is removed from this activity's
        // intent so later reads of that intent do not see it again.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderClicked();
            intent.removeExtra("extra_from_reminder_notification");
        }
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        BuildInfo.activityEvents().compose(ActivityTransformer.forActivity(this)).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object event) {
                BuildInfo.BusEvent busEvent = (BuildInfo.BusEvent) event;
                // The bus carries events for any activity, so only this instance's Shown event
                // counts. A missing preference reads as 0, so the first showing stores 1, and a
                // stored 3 becomes 4.
                if (busEvent instanceof BuildInfo.BusEvent.Shown && busEvent.activity == FirstLaunchCoverActivity.this) {
                    FlipboardManager.getInstance();
                    int viewCount = FlipboardManager.getDefaultPreferences().getInt("app_view_count", 0);
                    viewCount++;
                    FlipboardManager.getInstance();
                    FlipboardManager.getDefaultPreferences().edit().putInt("app_view_count", viewCount).apply();
                }
            }
        });

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            // Subscribes on the io scheduler and delivers on the main thread, where onNext can
            // open a link and finish this activity.
            final Observable subscription = TermsOfUse.lengthenUrlResponses.compose(ActivityTransformer.forActivity(this)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            subscription.subscribe(new DefaultSubscriber() {
                @Override
                public void onNext(Object result) {
                    LengthenURLResponse response = (LengthenURLResponse) result;
                    long endTime = SystemClock.elapsedRealtime();
                    // The referral link is only followed if it arrives within two seconds
                    if (endTime - startTime > 2000L) {
                        // startTime was taken in onCreate, so the whole wait counts. For example,
                        // a response 2500 ms later is only logged and the cover stays, while one
                        // after 1500 ms opens the link and closes the cover.
                        Log.main.info("FirstLaunchCoverActivity handle timeout");
                    } else {
                        DeepLinkHandler.openResult(FirstLaunchCoverActivity.this, response.result, "firstlaunch", null);
                        FirstLaunchCoverActivity.this.finish();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UsageTracker.track(this);
        FirstLaunchReminderReceiver.cancelReminder(this);

        FlipboardManager.getInstance();
        // The same stored count is sent to the usage event as view_count and to Firebase Analytics
        // as quantity, with navFrom as source.
        int viewCount = FlipboardManager.getDefaultPreferences().getInt("app_view_count", 0);
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, "cover")
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.view_count, viewCount)
            .submit();

        Bundle params = new Bundle();
        params.putString("source", navFrom);
        params.putInt("quantity", viewCount);
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("first_launch_cover", params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlipboardManager.getInstance();
        // Nothing is scheduled once isFirstLaunch returns false. Otherwise the reminder cancelled
        // in onResume is set up again as the cover goes away.
        if (FlipboardManager.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public String getScreenName() {
        return "firstlaunch_cover";
    }
}
