/*
 * Stands between Facebook Messenger and the app in both directions. When Messenger starts it with
 * a platform-thread pick intent, the thread metadata is parsed as a SharePackage. With a source
 * URL, the short URL is lengthened on an IO thread and opened as a deep link; without one, the
 * launch screen starts. The activity keeps itself in a static field so that shareToMessenger can
 * render a share image, build Messenger share parameters and return them as this activity's
 * result. A Close bus event or any resume after the first ends it, and onDestroy clears the static
 * state.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.ProgressToast;
import flipboard.json.JsonUtil;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.resources.AppResources;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.ShareHelper;
import flipboard.toolbox.BuildInfo;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.ErrorSubscriber;
import flipboard.util.DeepLinkHandler;

import java.util.Set;

/**
 * Processes incoming share-intents from the Facebook Messenger app.
 */
public class FacebookMessengerProxy extends FlipboardActivity {
    /**
     * Set only for platform-pick launches and cleared in onDestroy; shareToMessenger does nothing
     * while it is null.
     */
    private static FacebookMessengerProxy currentInstance;
    private int resumeCount;

    /**
     * Raised when a platform pick starts and lowered in onDestroy, so other code can read it as a
     * process-wide flag.
     */
    public static boolean handlingPlatformPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (Intent.ACTION_PICK.equals(intent.getAction()) && intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            handlingPlatformPick = true;
            MessengerThreadParams params = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            // Messenger hands back the metadata string supplied when sharing, which
            // shareToMessenger fills with the JSON of a SharePackage.
            final SharePackage sp = JsonUtil.fromJson(params.metadata, SharePackage.class);
            if (sp != null && sp.sourceURL != null) {
                FlipboardManager.getInstanceStatic().getFlapClient().lengthenUrl(sp.shortURL)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new ErrorSubscriber<LengthenURLResponse>() {
                    @Override
                    public void onNext(LengthenURLResponse response) {
                        if (DeepLinkHandler.isValidResponse(response)) {
                            DeepLinkHandler.openResult(FacebookMessengerProxy.this, response.result, "fb_messenger", null);
                        } else {
                            // An invalid response is routed through onError, so both failure cases
                            // show the same error toast and finish.
                            onError(new RuntimeException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressToast progressToast = new ProgressToast(FacebookMessengerProxy.this);
                        progressToast.setText(AppResources.StringRes.compose_url_shorten_error);
                        progressToast.show();
                        FacebookMessengerProxy.this.finish();
                    }
                });
            } else {
                // NEW_TASK with CLEAR_TOP starts the launch screen in its own task and clears any
                // activities above an existing instance of it.
                Intent launchIntent = LaunchActivity.createIntent(this, "facebook_app");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            currentInstance = this;
        }

        // ActivityTransformer ties this subscription to the activity's lifecycle; a Close event
        // finishes the activity.
        BuildInfo.eventBus().compose(ActivityTransformer.forActivity(this)).subscribe(new rx.functions.Action1<BuildInfo.BusEvent>() {
            @Override
            public void call(BuildInfo.BusEvent event) {
                if (event instanceof BuildInfo.BusEvent.Close) {
                    finish();
                }
            }
        });
    }

    public static void shareToMessenger(final Section section, final FeedItem item) {
        final FlipboardActivity current = currentInstance;
        if (current == null) {
            return;
        }

        // The pipeline renders the share image to a URI and wraps it in a SharePackage, which the
        // share transform completes. The package becomes Messenger parameters with itself as JSON
        // metadata, and the reply is made on the main thread.
        ShareHelper.renderShareImage(current, section, item, false)
                .map(new rx.functions.Func1<Uri, SharePackage>() {
            @Override
            public SharePackage call(Uri uri) {
                SharePackage sp = new SharePackage();
                sp.imageUri = uri;
                sp.id = item.getIdString();
                sp.sourceURL = item.getSourceURL();
                return sp;
            }
        }).flatMap(ShareHelper.createShareTransform(current, section, item))
                .map(new rx.functions.Func1<SharePackage, ShareToMessengerParams>() {
            @Override
            public ShareToMessengerParams call(SharePackage sp) {
                // The rendered image is declared to Messenger as "image/jpeg".
                ShareToMessengerParamsBuilder shareParams = ShareToMessengerParams.newBuilder(sp.imageUri, "image/jpeg");
                shareParams.setMetaData(JsonUtil.toJson(sp));
                return shareParams.build();
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new rx.functions.Action1<ShareToMessengerParams>() {
            @Override
            public void call(ShareToMessengerParams shareResult) {
                Activity activity = current;
                Intent intent = activity.getIntent();
                Set<String> categories = intent.getCategories();
                // Only a launch that carries the Messenger platform-thread category gets RESULT_OK
                // with share data; any other launch is answered with RESULT_CANCELED.
                if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                    Bundle appLinkData = bolts.AppLinks.getAppLinkData(intent);
                    Intent data = new Intent();
                    if (categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
                        // The result extras give the protocol version, the thread token from the
                        // app link data, the image with read permission granted, the application
                        // ID, the metadata and the external URI.
                        data.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
                        data.putExtra("com.facebook.orca.extra.THREAD_TOKEN", appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN"));
                        data.setDataAndType(shareResult.uri, shareResult.mimeType);
                        data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        data.putExtra("com.facebook.orca.extra.APPLICATION_ID", FacebookSdk.getApplicationId());
                        data.putExtra("com.facebook.orca.extra.METADATA", shareResult.metaData);
                        data.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareResult.externalUri);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        return;
                    } else {
                        throw new RuntimeException();
                    }

                } else {
                    activity.setResult(Activity.RESULT_CANCELED, null);
                    activity.finish();
                }
            }
        }).doOnTerminate(new rx.functions.Action0() {
            @Override
            public void call() {
                // doOnTerminate runs after completion or error, so the quit broadcast goes out
                // whether or not the share worked.
                FlipboardManager.getInstanceStatic().sendQuitBroadcast();
            }
        }).subscribe(new ErrorSubscriber<ShareToMessengerParams>());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeCount++;
        // The first resume is the initial start; any later resume, such as on returning from an
        // opened item, finishes the activity.
        if (resumeCount > 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handlingPlatformPick = false;
        currentInstance = null;
    }

    @Override
    public String getScreenName() {
        return "FacebookMessengerProxy";
    }
}
