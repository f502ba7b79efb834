/*
 * Runs the first-launch screen: a horizontal flip view whose first page is a cover and whose later
 * pages let the user pick categories and log in. Tile taps toggle entries in the manager's shared
 * firstRunSections list and enable the done control once at least minSelectedSections are chosen.
 * Settled flips, resume and pause submit firstlaunch enter and exit usage events, steered by
 * skipUsageEvents and the static loggedInViaAccount. The login buttons start AccountLoginActivity,
 * whose result reaches loginResultListener, which hands the first-launch state over and opens home
 * or a section. A reminder is cancelled on resume and scheduled on destroy while first launch is
 * still pending.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;

import flipboard.core.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstRunPagerAdapter;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.ErrorDialogs;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.ActivityTransformer;
import flipboard.toolbox.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.DeepLinkHandler;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.Log;
import flipboard.util.UsageTracker;

import kotlin.Unit;

import rx.Observable;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    /**
     * Shared across instances; set when the account login is started from the start button or
     * after a successful login, read by onPause to report success 1 instead of 0, and cleared on
     * every resume.
     */
    static boolean loggedInViaAccount;

    private long lastResumeTime = 0L;

    /**
     * Also assigned to the inherited flipView field in onCreate; getPageType and the saved
     * instance state read its current item.
     */
    private FlipView flipView2;
    private FirstRunPagerAdapter pagerAdapter;

    private int pendingCount = 0;

    /**
     * Once true (after the sign-in button), onResume and onPause stop submitting usage events for
     * the rest of this instance's life.
     */
    boolean skipUsageEvents;
    /**
     * Page type at the last settled flip, so a flip that lands on the same type of page submits
     * nothing.
     */
    private PageType lastPageType;
    String navFrom, partnerId;
    /**
     * Lower bound on selected categories for the done control to be enabled.
     */
    private static int minSelectedSections = 1;
    /**
     * Checked in onDestroy; while false the reminder is scheduled again.
     */
    private boolean reminderCancelled;

    /**
     * Page type reported in the firstlaunch usage events
     */
    public enum PageType {
        cover, category_selector
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen only applies to a first launch; otherwise it closes before building any
        // views.
        if (!FlipboardManager.getInstanceStatic().isFirstLaunch()) {
            finish();
            return;
        }

        ConfigFirstLaunch firstLaunch = TermsOfUse.INSTANCE.loadFirstLaunchConfig();
        // Without the first-launch config there are no categories to offer, so the activity
        // closes.
        if (firstLaunch == null) {
            Log.main.warning("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        reloadRequired = false;

        // If the user has no account, reset the user to start from scratch.
        if (!flipboardManager.getUser().isLoggedIn()) {
            flipboardManager.resetUser();
            flipboardManager.hasUpdate = false;
        }

        // Preselected topics go into the shared selection up front, so the done control can start
        // enabled.
        for (FirstRunSection topic : firstLaunch.SectionsToChooseFrom) {
            if (topic.preselected) {
                FlipboardManager.getInstanceStatic().firstRunSections.add(topic);
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");
        // For a Play Store referral, the lengthened URL is awaited on an I/O thread and handled on
        // the main thread.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            Observable<LengthenURLResponse> observable = TermsOfUse.lengthenUrlResponses
                    .compose(ActivityTransformer.forActivity(this))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            observable.subscribe(new DefaultSubscriber<LengthenURLResponse>() {
                @Override
                public final void onNext(LengthenURLResponse response) {
                    // A response more than 2000 ms after onCreate is only logged and the user
                    // stays here; one at, say, 1500 ms opens the deep link and closes this
                    // activity.
                    if (SystemClock.elapsedRealtime() - startTime > 2000) {
                        Log.main.info("FirstLaunchCategoryPickerActivity handle timeout");
                    } else {
                        Log.main.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                        DeepLinkHandler.openResult(FirstLaunchCategoryPickerActivity.this, response.result, "firstlaunch", null);
                        FirstLaunchCategoryPickerActivity.this.finish();
                    }
                }

                @Override
                public final void onError(Throwable e) {
                }
            });
        }

        // Grey start and end views fill the space shown when flipping past the first or last page.
        flipView2 = new FlipView(this);
        flipView2.setOrientation(FlipView.Orientation.HORIZONTAL);
        View startView = new View(this);
        startView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.header_grey));
        flipView2.setStartView(startView, null);
        View endView = new View(this);
        endView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.header_grey));
        flipView2.setEndView(endView, null);
        flipView = flipView2;

        flipView2.addFlipStateListener(new FlipView.FlipStateListener() {
            @Override
            public void onFlipStateChanged(FlipView.FlipState newState) {
                // Events fire only when a flip settles and crosses between the cover and the
                // category pages; flips among category pages share one type and submit nothing.
                if (newState == FlipView.FlipState.IDLE) {
                    final PageType pageType = getPageType();
                    if (lastPageType != pageType) {
                        final UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                        exitEvent.set(UsageEvent.CommonEventData.type, lastPageType);
                        // Leaving the category pages back to the cover counts as failure (0);
                        // leaving the cover counts as success (1).
                        if (lastPageType == PageType.category_selector) {
                            exitEvent.set(UsageEvent.CommonEventData.success, 0);
                        } else if (lastPageType == PageType.cover) {
                            exitEvent.set(UsageEvent.CommonEventData.success, 1);
                        }

                        final UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        enterEvent.set(UsageEvent.CommonEventData.type, pageType);

                        // Each arrival on the cover bumps the persisted app_view_count, e.g. a
                        // stored 2 becomes 3 and is sent as view_count.
                        if (PageType.cover == getPageType()) {
                            int viewCount = FlipboardManager.getInstanceStatic().getDefaultPreferences()
                                    .getInt("app_view_count", 0) + 1;
                            FlipboardManager.getInstanceStatic().getDefaultPreferences()
                                    .edit().putInt("app_view_count", viewCount).apply();
                            enterEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
                        }

                        if (!FlipboardManager.getInstanceStatic().getUser().isLoggedIn()) {
                            exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                        } else {
                            exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                        }
                        exitEvent.submit();
                        enterEvent.submit();
                        lastPageType = pageType;
                    }
                }
            }
        });

        OnClickListener onTileClickedListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onTileClicked(view);
            }
        };

        // Reports a successful exit from the category pages and silences later usage events; with
        // a pending update it runs the first-launch flow directly instead of the account login.
        final OnClickListener signInClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCategoryPickerActivity activity = FirstLaunchCategoryPickerActivity.this;
                UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                exitEvent.set(UsageEvent.CommonEventData.nav_from, activity.navFrom);
                exitEvent.set(UsageEvent.CommonEventData.partner_id, activity.partnerId);
                exitEvent.set(UsageEvent.CommonEventData.type, PageType.category_selector);
                exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                exitEvent.set(UsageEvent.CommonEventData.success, 1);
                exitEvent.submit();
                activity.skipUsageEvents = true;
                if (FlipboardManager.getInstanceStatic().hasUpdate) {
                    FirstLaunchHelper.runFirstLaunch(activity);
                } else {
                    AccountLoginActivity.start(activity, false, true, "firstlaunch", 1337, false, activity.loginResultListener);
                }
            }
        };

        // The extra is removed after reporting so the same click is not counted again if the
        // intent is reused.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderClicked();
            intent.removeExtra("extra_from_reminder_notification");
        }

        OnClickListener doNothingClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCategoryPickerActivity.doNothing();
            }
        };

        // Marks the login as started from this screen and clears the manager's saved state before
        // opening the account login; the outcome arrives in loginResultListener.
        OnClickListener startFlipboardClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCategoryPickerActivity activity = FirstLaunchCategoryPickerActivity.this;
                loggedInViaAccount = true;
                FlipboardManager.getInstanceStatic().savedState = null;
                AccountLoginActivity.start(activity, true, true, "firstlaunch", 1337, false, activity.loginResultListener);
            }
        };

        pagerAdapter = new FirstRunPagerAdapter(this, firstLaunch,
                startFlipboardClickListener, signInClickListener, onTileClickedListener, doNothingClickListener);

        flipView2.setAdapter(pagerAdapter);
        // Saved state wins over the intent extra; -1 means neither asked for a page, so the flip
        // view stays on its first page.
        int startPage = -1;
        if (savedInstanceState != null) {
            startPage = savedInstanceState.getInt("flip_position");
        } else {
            startPage = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if (startPage >= 0) {
            flipView2.scrollToPage(startPage, false);
        }

        boolean enabledStartPage = FlipboardManager.getInstanceStatic().firstRunSections.size() >= minSelectedSections;
        pagerAdapter.setDoneEnabled(enabledStartPage);

        setContentView(flipView2);
        // Seeds the flip listener's comparison so the first settled flip is measured against the
        // starting page.
        lastPageType = getPageType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UsageTracker.track(this);
        // Cancels any pending reminder while the screen is visible; onDestroy may schedule it
        // again.
        FirstLaunchReminderReceiver.cancelReminder(this);
        reminderCancelled = false;
        loggedInViaAccount = false;
        final boolean isNewUser = !FlipboardManager.getInstanceStatic().getUser().isLoggedIn();
        if (!skipUsageEvents) {
            final PageType pageType = getPageType();
            // Logged-in users get an enter event only on category pages; new users also get one on
            // the cover, which also bumps the view count.
            if ((isNewUser && PageType.cover == pageType) || PageType.category_selector == pageType) {
                final UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                enterEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                enterEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);
                enterEvent.set(UsageEvent.CommonEventData.type, pageType);
                if (isNewUser && PageType.cover == pageType) {
                    int viewCount = prefs.getInt("app_view_count", 0) + 1;
                    prefs.edit().putInt("app_view_count", viewCount).apply();
                    enterEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
                }
                if (isNewUser) {
                    enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                enterEvent.submit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final boolean isNewUser = !FlipboardManager.getInstanceStatic().getUser().isLoggedIn();
        // Only new users produce exit events here; success is 1 only if the account login was
        // started from this screen since the last resume.
        if (!skipUsageEvents && isNewUser) {
            UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            exitEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
            exitEvent.set(UsageEvent.CommonEventData.partner_id, partnerId);
            exitEvent.set(UsageEvent.CommonEventData.type, getPageType());
            if (!loggedInViaAccount) {
                exitEvent.set(UsageEvent.CommonEventData.success, 0);
            } else {
                exitEvent.set(UsageEvent.CommonEventData.success, 1);
            }
            exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user)
                    .submit();
        }
    }

    /**
     * Item 0 is the cover; every other index counts as the category selector.
     */
    public PageType getPageType() {
        return flipView2.getCurrentItem() == 0 ? PageType.cover : PageType.category_selector;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A still-pending first launch schedules a reminder when the screen is torn down.
        if (!reminderCancelled && FlipboardManager.getInstanceStatic().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Restored in onCreate as the start page.
        state.putInt("flip_position", flipView2.getCurrentItem());
    }

    @Override
    public final String getScreenName() {
        return "firstlaunch";
    }

    /**
     * Toggles the tile's section, using the return of remove to tell a selected tile from an
     * unselected one. With the minimum of 1, removing the only selection disables done and adding
     * one enables it again.
     */
    public void onTileClicked(View v) {
        // Tiles carry their FirstRunSection as the view tag.
        FirstRunSection entry = (FirstRunSection) v.getTag();

        boolean selected;
        if (FlipboardManager.getInstanceStatic().firstRunSections.remove(entry)) {
            // Deselect
            selected = false;
        } else {
            // Select
            FlipboardManager.getInstanceStatic().firstRunSections.add(entry);
            selected = true;
        }

        boolean enabledStartPage = FlipboardManager.getInstanceStatic().firstRunSections.size() >= minSelectedSections;
        pagerAdapter.setDoneEnabled(enabledStartPage);

        SelectCategoriesGrid.updateTileSelection(this, v, (FLStaticTextView) v.findViewById(R.id.first_run_tile_title), entry, selected);
    }

    public static void doNothing() {
    }

    /**
     * Receives the AccountLoginActivity result code and data.
     */
    kotlin.jvm.functions.Function2<Integer, Intent, Unit> loginResultListener = new kotlin.jvm.functions.Function2<Integer, Intent, Unit>() {
        @Override
        public final Unit invoke(Integer result, Intent data) {
            int resultCode = result.intValue();
            final FirstLaunchCategoryPickerActivity activity = FirstLaunchCategoryPickerActivity.this;
            // -1 is Activity.RESULT_OK; an OK result without a logged-in user loads the automatic
            // sections instead.
            if (resultCode == -1) {
                if (FlipboardManager.getInstanceStatic().getUser().isLoggedIn()) {
                    ErrorDialogs.dismissDialog(activity, "loading");

                    UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                    exitEvent.set(UsageEvent.CommonEventData.nav_from, activity.navFrom);
                    exitEvent.set(UsageEvent.CommonEventData.partner_id, activity.partnerId);
                    exitEvent.set(UsageEvent.CommonEventData.type, PageType.category_selector);
                    exitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                    exitEvent.set(UsageEvent.CommonEventData.success, 1);
                    exitEvent.submit();

                    // Once the first-launch state is handed over, this screen closes and home opens. If no
                    // sections are selected, only the first section is opened.
                    FirstLaunchHelper.trySaveOfFirstLaunchToNextLoginActivity(activity, data, new Runnable() {
                        @Override
                        public void run() {
                            ErrorDialogs.dismissDialog(activity, "loading");
                            activity.finish();
                            if (FlipboardManager.getInstanceStatic().getSelectedSections().size() == 0) {
                                for (Section section : FlipboardManager.getInstanceStatic().getSections()) {
                                    SectionNavigator.fromSection(section).start(activity, "firstlaunch");
                                    break;
                                }
                            } else {
                                activity.startActivity(LaunchActivity.createIntent(activity, "firstlaunch"));
                            }
                        }
                    });
                    // Makes the onPause caused by closing this screen report success.
                    FirstLaunchCategoryPickerActivity.loggedInViaAccount = true;
                } else {
                    FlipboardManager.getInstanceStatic().loadAutoSections(null, null);
                }
            } else if (!FlipboardManager.getInstanceStatic().getUser().isLoggedIn()) {
                ErrorDialogs.dismissDialog(activity, "loading");
            }
            return null;
        }
    };
}
