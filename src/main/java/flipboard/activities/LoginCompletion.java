/*
 * Acts as the observer that FacebookAuthenticateFragment passes to FlipboardManager.loginService:
 * on an event it stores the returned section in the fragment, then opens it and either finishes
 * the host activity or dismisses the loading dialog, following the fragment's flags.
 */
package flipboard.activities;

import flipboard.gui.section.SectionNavigator;
import flipboard.service.ErrorDialogs;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

final class LoginCompletion implements Observer {
    final FacebookAuthenticateFragment fragment;

    LoginCompletion(FacebookAuthenticateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onEvent(Object observable, Object obj, Object obj2) {
        FlipboardManager manager = (FlipboardManager) observable;
        final Section section = (Section) obj;
        // Work is posted to the main thread; if the fragment has no activity by then, nothing
        // happens.
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                fragment.section = section;
                FlipboardActivity activity = (FlipboardActivity) fragment.getActivity();
                if (activity != null) {
                    finishLogin(activity);
                }
            }
        });
    }

    final void finishLogin(FlipboardActivity activity) {
        if (fragment.startSectionAfterSuccess) {
            SectionNavigator.fromSection(fragment.section).start(activity, "social_login");
        }

        if (fragment.finishActivityOnComplete) {
            activity.finish();
        } else {
            ErrorDialogs.dismissDialog(activity, "loading");
        }
    }
}
