/*
 * Finishes the first launch flow by turning the picked first-run sections, plus configured
 * defaults, into sections the user follows, then refreshing a few of them and, once one has items,
 * opening the tiles page. runFirstLaunch checks the network and shows a progress dialog. It then
 * builds the sections on the manager's background thread and hands the user's section list to
 * showInitialSections, whose SectionAddListener reacts to refresh events.
 * trySaveOfFirstLaunchToNextLoginActivity is a second way to end first launch, after a login. The
 * static flags redirected and pendingFirstLaunch are shared by both paths, so whichever logs the
 * activation first stops the other from logging it again.
 */
package flipboard.util;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.resources.AppResources;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.User;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Helper class to encapsulate logic for what to do when the user finishes the first launch flow.
 */

public final class FirstLaunchHelper {

    /**
     * While true, the listener still opens the tiles page but skips the activation block; both
     * finishing paths set it back to false.
     */
    public static boolean pendingFirstLaunch = false;
    /**
     * Set to true by whichever path logs the activation first; runFirstLaunch resets it to false
     * at the start of each background run.
     */
    static boolean redirected;


    /**
     * Offline, only an error dialog is shown and the method returns, with no progress dialog,
     * preference write or background work; online, all section building happens off the calling
     * thread.
     */
    public static void runFirstLaunch(final FlipboardActivity activity) {
        FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
        if (!flipboardManager.getNetworkManager().isConnected()) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(AppResources.StringRes.first_launch_failed_title);
            dialog.message =activity.getString(AppResources.StringRes.fl_account_login_failed_offline_message);
            dialog.setPositiveButton(AppResources.StringRes.ok_button);
            dialog.show(activity.getSupportFragmentManager(), "error");
            return;
        }
        // Shown on the calling thread before the work is queued; the listener later finishes this
        // activity rather than closing the dialog itself.
        activity.newProgressDialogBuilder().setMessage(AppResources.StringRes.building_your_flipboard).show();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
                FlipboardActivity currentActivity = activity;
                TermsOfUse termsOfUse = TermsOfUse.INSTANCE;
                ConfigFirstLaunch firstLaunch = TermsOfUse.loadFirstLaunchConfig();
                Set<FirstRunSection> firstRunSectionsSet = flipboardManager.firstRunSections;
                User user = flipboardManager.getUser();
                // Cleared for this run so the listener's activation block can run once more.
                redirected = false;
                // Known-service defaults are inserted at positions 2, 3, ... so they follow the
                // first two picked sections.
                int insertIndex = 2;
                // The picked sections come first, in the set's iteration order.
                List<FirstRunSection> sectionsToCreate = new ArrayList<>(firstRunSectionsSet);
                // Tablets, and configs with no topic-picker defaults, use DefaultSections; phones
                // with topic-picker defaults use those instead.
                List<FirstRunSection> defaultSections =
                        (flipboardManager.isTablet() || (firstLaunch.TopicPickerDefaultSections == null)) ? firstLaunch.DefaultSections : firstLaunch.TopicPickerDefaultSections;
                // known services are placed from position 2 on, all other defaults go to the end
                for (FirstRunSection defaultSection : defaultSections) {
                    FlipboardManager flipboardManager1 = FlipboardManager.getInstanceStatic();
                    if (FlipboardManager.isKnownService(defaultSection.remoteid)) {
                        // Example: picked [A] and defaults [K1 known, X, K2 known]; K1 goes to
                        // index min(2, size 1) = 1 giving [A, K1] and insertIndex 3, X is appended
                        // giving [A, K1, X], K2 goes to index 3 giving [A, K1, X, K2].
                        sectionsToCreate.add(insertIndex <= sectionsToCreate.size() ? insertIndex : sectionsToCreate.size(), defaultSection);
                        insertIndex++;
                    } else {
                        sectionsToCreate.add(defaultSection);
                    }
                }
                List<Section> sections = new ArrayList<>();
                for (FirstRunSection frc : sectionsToCreate) {
                    FlipboardManager flipboardManager1 = FlipboardManager.getInstanceStatic();
                    // Known services are dropped here, so only the other entries, picked or
                    // default, become Section objects, in the order built above.
                    if (!FlipboardManager.isKnownService(frc.remoteid)) {
                        sections.add(new Section(frc, frc.title));
                    }
                }

                int index = 0;
                for (Section section : sections) {
                    // Only the last call passes true as the third argument; with three sections
                    // the calls pass false, false, true, and with none addSection is never called.
                    user.addSection(section, true, index == sections.size() - 1, "firstlaunch", null);
                    index++;
                }
                // Passes the user's whole section list, not just the sections added above.
                showInitialSections(currentActivity, user.sections);
            }
        };
        FlipboardManager flipboardManager1 = FlipboardManager.getInstanceStatic();
        // Written on the calling thread, before the background work starts.
        flipboardManager1.getDefaultPreferences().edit().putBoolean("fresh_user", true).apply();
        FlipboardManager flipboardManager2 = FlipboardManager.getInstanceStatic();
        flipboardManager2.runInBackground(r);
    }

    /**
     * After a login from the first launch topic picker: in the background, the picked topics that
     * the account does not follow yet are added to its sections, first launch ends, and onDone runs
     * on the main thread. data is the login result; a login that made a new account records the
     * activation once, as the first launch run does.
     */
    public static void trySaveOfFirstLaunchToNextLoginActivity(FlipboardActivity activity, Intent data, final Runnable onDone) {
        // A null intent, or one without the extra, counts as a new account, so the activation may
        // be logged.
        final boolean existingAccount = data != null && data.getBooleanExtra("logged_into_existing_account", false);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
                User user = flipboardManager.getUser();
                List<Section> sections = new ArrayList<>();
                for (FirstRunSection frc : flipboardManager.firstRunSections) {
                    // Unlike runFirstLaunch, no defaults are merged in, and picked sections the
                    // user already has are skipped.
                    if (!FlipboardManager.isKnownService(frc.remoteid) && user.findSection(frc.remoteid) == null) {
                        sections.add(new Section(frc, frc.title));
                    }
                }
                int index = 0;
                for (Section section : sections) {
                    // As in runFirstLaunch, only the last section added notifies.
                    user.addSection(section, true, index == sections.size() - 1, "firstlaunch", null);
                    index++;
                }
                // Shares redirected with the listener, so the activation is logged here only if
                // neither path has logged it since the last reset.
                if (!existingAccount && !redirected) {
                    redirected = true;
                    AccountHelper.logActivation("firstlaunch");
                }
                // The flags are updated before onDone is posted, so onDone sees first launch
                // already finished.
                flipboardManager.onFirstLaunchFinished();
                pendingFirstLaunch = false;
                flipboardManager.runOnMain(onDone);
            }
        };
        FlipboardManager.getInstanceStatic().runInBackground(r);
    }

    /**
     * Every section in the list is hidden before the refresh; the cover stories and at most three
     * sections are refreshed, while the whole list goes to the updater along with the listener.
     */
    static void showInitialSections(FlipboardActivity activity, List<Section> sections) {
        FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
        User user = flipboardManager.getUser();
        for (Section s : sections) {
            s.setHidden(true);
        }
        SectionAddListener listener = new SectionAddListener(activity);

        // Refresh the cover stories and at most the first three of the new sections.
        List<Section> sectionsToRefresh = new ArrayList<Section>(3);
        sectionsToRefresh.add(user.coverStoriesSection);
        // Example: 5 sections give lastIndex 2, so the cover stories plus indices 0, 1 and 2 are
        // refreshed; an empty list gives -1, the loop does not run, and only the cover stories are
        // refreshed.
        int lastIndex = Math.min(2, sections.size() - 1);
        for (int i = 0; i <= lastIndex; i++) {
            sectionsToRefresh.add(sections.get(i));
        }

        user.updateLastRefresh();
        SectionUpdater.refreshSectionsWithItems(sectionsToRefresh, sections, Collections.emptyMap(), listener);
    }

    /**
     * Reacts to refresh events from the refreshed sections. It keeps whether a section already
     * came back with items, the first exception reported and a suppressed flag; when suppressed is
     * true, neither navigation nor the error dialog happens.
     */
    static final class SectionAddListener implements Observer {
        FlipboardActivity activity;
        boolean sectionReady;
        Exception error;
        public boolean suppressed;

        SectionAddListener(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onEvent(Object s, Object message, Object object1) {
            final Section section = (Section) s;
            Section.Message m = (Section.Message) message;
            switch (m) {
                case EXCEPTION:
                    // Only the first exception is kept; later ones are ignored.
                    if (error == null) {
                        error = (Exception) object1;
                    }
                    break;

                default:
                    break;

                case IN_PROGRESS:
                    // Acts only when IN_PROGRESS carries false, and then stops observing that
                    // section whatever the outcome.
                    if (!(Boolean) object1) {
                        section.removeObserver(this);
                        // Once one section was ready, events from the rest do nothing more.
                        if (sectionReady) {
                            break;
                        }
                        // Readiness depends only on whether this section has items.
                        sectionReady = section.hasItems();
                        if (!suppressed) {
                            if (sectionReady) {
                                FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
                                flipboardManager.runOnMain (new Runnable() {
                                    @Override
                                    public void run() {
                                        FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
                                        flipboardManager.clearFirstLaunch();


                                        //clear this stack of activities then open the tiles page
                                        TabletTocActivity.Companion companion = TabletTocActivity.companion;
                                        Intent intent = TabletTocActivity.Companion.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE);
                                        // NEW_TASK with CLEAR_TASK starts the tiles page as the
                                        // root of a new task; the current activity is finished
                                        // before it is used as the Context to start it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.finish();
                                        activity.startActivity(intent);
                                        //record the activation only once
                                        if (!pendingFirstLaunch && !redirected) {
                                            // Marks the activation as logged, which also keeps
                                            // trySaveOfFirstLaunchToNextLoginActivity from logging
                                            // it until runFirstLaunch resets the flag.
                                            redirected = true;
                                            AccountHelper.logActivation("firstlaunch");
                                            flipboardManager.hasUpdate = false;
                                            flipboardManager.firstRunSections.clear();
                                            FlipboardManager flipboardManager1 = FlipboardManager.getInstanceStatic();
                                            flipboardManager1.getDefaultPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                                        }
                                        // Cleared whether or not the activation block ran.
                                        pendingFirstLaunch = false;

                                    }
                                });
                                // Returning here keeps the error dialog from also being shown for
                                // a ready section.
                                return;
                            }

                            // With no recorded error, error is null and fails instanceof, so the
                            // dialog is still posted; only the maintenance exception skips it.
                            if (!(error instanceof Flap.ServiceDownForMaintenanceException)) {
                                FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();
                                flipboardManager.runOnMain (new ShowErrorDialog(this));
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }
}
