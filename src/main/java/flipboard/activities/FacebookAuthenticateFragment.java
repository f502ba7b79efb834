package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import flipboard.core.R;
import flipboard.model.UserInfo;
import flipboard.service.ErrorDialogs;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.LikeResultListener;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.Utils;
import flipboard.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a Facebook login with no view of its own (onCreateView returns null), then signs in to
 * Flipboard with the token. Behaviour is set by the fragment arguments and by fragmentAction.
 */
public final class FacebookAuthenticateFragment extends Fragment implements FacebookCallback<LoginResult> {
    /** enum to define what kind of authentication we want to do */
    public enum FragmentAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE,
    }

    private static final Log LOG = Log.getLog("servicelogin");

    /**
     * Both lists come from comma-separated config strings and are split exactly on ",", so "x,y"
     * becomes [x, y]. Entries must match the granted names exactly.
     */
    private final List<String> readPermissions = Utils.asList(ServiceConfig.get().FacebookSingleSignOnReadPermissions.split(","));
    private final List<String> publishPermissions = Utils.asList(ServiceConfig.get().FacebookSingleSignOnPublishPermissions.split(","));
    final FlipboardManager flipboardManager = FlipboardManager.getInstanceStatic();

    /**
     * Whether the section should be opened after a successful login.
     */
    boolean startSectionAfterSuccess;

    /**
     * Set if the hosting activity needs to be finished when the login completes
     */
    boolean finishActivityOnComplete;

    /**
     * defines what type of authentication need to be done: add to existing account or relogin to the facebook service
     */
    private FragmentAction fragmentAction;

    /**
     * The section to start if login successful
     */
    Section section;

    /**
     * When true, a new fb session should be opened when the fragment's view is created.
     */
    private boolean openNewSessionOnCreate;

    /**
     * defines if by default all permissions should be obtained
     */
    private boolean getAllPermissions;

    /**
     * defines if we are requesting publish permissions by default
     */
    private boolean requestingPublishPermissions;

    /** error message handed back to the login listener after a relogin **/
    public String errorMessage;

    /**
     * True only in relogin mode until a result arrives that has read permissions but lacks publish
     * permissions.
     */
    private boolean reloginPending;
    private boolean hasReadPermissions;

    /** internal variable to check if currently we are trying to login with Flipboard backend */
    AtomicBoolean loginInProgress = new AtomicBoolean();

    private CallbackManager callbackManager;

    /**
     * Public fragment callback interface.
     * Used for providing feedback to the class implementing this fragment.
     * Use this for providing a callback for when a relogin is finished
     */
    public LikeResultListener loginListener = null;

    /** Facebook login result callback. */
    @Override
    public final void onSuccess(LoginResult result) {
        // Results that arrive while a backend login is running are dropped, so one token cannot
        // start a second loginWithToken.
        if (loginInProgress.get()) {
            return;
        }
        // Nothing is finished and no listener is called here, so the host keeps waiting.
        if (result == null || result.getAccessToken() == null) {
            return;
        }

        final boolean readPermissionsActive = result.getAccessToken().getPermissions().containsAll(readPermissions);
        final boolean publishPermissionsActive = result.getAccessToken().getPermissions().containsAll(publishPermissions);
        // Saved so that the next startLogin takes the publish branch.
        hasReadPermissions = readPermissionsActive;

        if (readPermissionsActive) {
            if (publishPermissionsActive) {
                // The shortcut applies only to a relogin that got everything on its first result.
                if (reloginPending && fragmentAction == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
                    // if everything was fine through shortcut relogin just send our feedback to the listener
                    // and do not do any login with the flipboard backend
                    if (loginListener != null) {
                        loginListener.onResult(errorMessage);
                    }
                } else {
                    LOG.info("FacebookAuthenticateFragment - Both permissions set, attempting to connect with Flipboard services");
                    loginWithToken(result.getAccessToken().getToken());
                }
                return;
            }

            // From here on a relogin goes through the backend login like any other.
            reloginPending = false;

            // This asks again, and because hasReadPermissions is now true, the second request is
            // for publish permissions.
            if (getAllPermissions) {
                LOG.info("FacebookAuthenticateFragment - Closing Read Permission session and starting Publish Permission session");
                startLogin();
                return;
            }
            LOG.info("FacebookAuthenticateFragment - Read permissions are set, this is all we need right now");
            loginWithToken(result.getAccessToken().getToken());
        } else {
            // With getAllPermissions set and read permissions missing, nothing happens: no backend
            // login, no finish and no listener call.
            if (!getAllPermissions) {
                loginWithToken(result.getAccessToken().getToken());
            }
        }
    }

    /** Clears the current Facebook state and registers this fragment for login results. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        // A new manager is made on each creation. onActivityResult forwards to it, so it must
        // exist before any login result comes back.
        callbackManager = new CallbackManagerImpl();
        // Associate this fragment with the callbackManager, so that it can receive
        //result back from Facebook through this fragment.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments every field keeps its default, and fragmentAction stays null.
        Bundle mArguments = getArguments();
        if (mArguments != null) {
            fragmentAction = (FragmentAction)mArguments.getSerializable("fragmentAction");
            startSectionAfterSuccess = mArguments.getBoolean("startSectionAfterSuccess", true);
            finishActivityOnComplete = mArguments.getBoolean("finishActivityOnComplete", true);
            openNewSessionOnCreate = mArguments.getBoolean("openNewSessionOnCreate", false);
            getAllPermissions = mArguments.getBoolean("getAllPermissions", false);
            requestingPublishPermissions = mArguments.getBoolean("requestingPublishPermissions", false);
            errorMessage = mArguments.getString("errorMessage");

            // Only when arguments exist is errorMessage turned from null into "", so the listener
            // gets a string.
            if (errorMessage == null) {
                errorMessage = "";
            }
        }

        // Relogin overrides whatever the arguments said: it asks for all permissions at once,
        // keeps the host open and opens no section.
        if (fragmentAction == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
            getAllPermissions = true;
            openNewSessionOnCreate = true;
            finishActivityOnComplete = false;
            startSectionAfterSuccess = false;
            reloginPending = true;
        }

        if (openNewSessionOnCreate) {
            startLogin();
        }
        return null;
    }

    /** utility function to log into facebook. */
    private void startLogin() {
        // The publish request is used when it was asked for up front, or once read permissions
        // were seen in an earlier result.
        if (requestingPublishPermissions || hasReadPermissions) {
            // only publish permissions may be passed to a publish request; the login manager
            // throws a FacebookException for a read permission before any request is built.
            LoginManager.getInstance().logInWithPublishPermissions(this, publishPermissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
        }
    }

    @Override
    public final void onCancel() {
        // Only in ADD_TO_EXISTING_ACCOUNT mode is the host closed here; a relogin leaves it open
        // and calls no listener.
        if (fragmentAction == FragmentAction.ADD_TO_EXISTING_ACCOUNT) {
            finishActivity();
        }
    }

    @Override
    public final void onError(FacebookException e) {
        // Other hosts are left open and the error is not passed on.
        if (getActivity() instanceof ServiceLoginActivity) {
            finishActivity();
        }
    }

    /**
     * Called after the user has authorized Flipboard to read or publish on his behalf.
     * @param token The Facebook token to log in to Flipboard with.
     */
    private void loginWithToken(String token) {
        // Set before the request so that a(Object) ignores results meanwhile; both callbacks clear
        // it. The host must be a FlipboardActivity or this cast throws.
        loginInProgress.set(true);
        ErrorDialogs.showLoadingDialog((FlipboardActivity)getActivity());

        // Both modes use the same backend call.
        switch (fragmentAction) {
        case RELOGIN_TO_FACEBOOK_SERVICE:
            // fall-through is ok here
        case ADD_TO_EXISTING_ACCOUNT:
            flipboardManager.flap.loginWithToken("facebook", token, createLoginCallback());
            break;
        }
    }

    private Flap.Callback<UserInfo> createLoginCallback() {
        return new Flap.Callback<UserInfo>() {
                @Override
                public void onSuccess(UserInfo payload) {
                    // Cleared first so that later results are handled even if the code below
                    // returns early.
                    loginInProgress.set(false);

                    if (payload.success) {
                        FacebookAuthenticateFragment fragment = FacebookAuthenticateFragment.this;
                        Activity thisActivity = fragment.getActivity();
                        // When detached, loginService is not called and the loading dialog is not
                        // dismissed here.
                        if (thisActivity != null) {
                            thisActivity.setResult(Activity.RESULT_OK);

                            // Every Facebook section is refreshed before loginService runs, so
                            // they pick up the new account.
                            for (Section section : fragment.flipboardManager.getSections()) {
                                if (section.getContentServiceName().equals("facebook")) {
                                    SectionUpdater.refreshAuto(section, false);
                                }
                            }
                            // LoginCompletion finishes the flow once loginService reports back.
                            fragment.flipboardManager.loginService("facebook", payload, "social_login", new LoginCompletion(fragment));
                        }
                    } else {
                        FlipboardActivity activity = (FlipboardActivity)getActivity();
                        // The error dialog is shown only on a resumed activity; otherwise the
                        // failure is dropped silently.
                        if (activity != null && activity.resumed) {
                            ErrorDialogs.dismissDialog(activity, "loading");
                            String message = payload.errormessage;
                            if (message == null) {
                                message = activity.getString(R.string.generic_login_err_msg);
                            }
                            ErrorDialogs.showErrorDialog(activity, null, message, false);
                        }
                    }
                }

                @Override
                public void onError(String response) {
                    loginInProgress.set(false);
                    // Dismissed before the activity is checked, so the loading dialog goes away on
                    // every error path.
                    ErrorDialogs.dismissDialog((FlipboardActivity) getActivity(), "loading");
                    // The response "418" leads to the maintenance retry dialog instead of the
                    // generic error.
                    if (response.equals("418")) {
                        FlipboardActivity activity = (FlipboardActivity)getActivity();
                        if (activity != null) {
                            // Skipped while a maintenance dialog is already up, so repeated errors
                            // don't stack dialogs.
                            if (!ErrorDialogs.isDialogShowing(activity, "maintenance")) {
                                FlipboardManager.getInstanceStatic().runOnMain(new ErrorDialogs.MaintenanceRetry(activity));
                            }
                        }
                    } else {
                        FlipboardActivity activity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                        if (activity != null && activity.resumed) {
                            String message = activity.getString(R.string.generic_login_err_msg);
                            ErrorDialogs.showErrorDialog(activity, activity.getString(R.string.generic_login_err_title), message, true);
                        }
                    }
                }
            };
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, login results would not reach the callbackManager registered with
        // this fragment in a(Bundle).
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finish the activity that calls us.
     */
    private void finishActivity() {
        Activity a = getActivity();
        if (a != null) {
            a.finish();
        }
    }
}
