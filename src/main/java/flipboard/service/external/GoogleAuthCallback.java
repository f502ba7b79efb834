package flipboard.service.external;

import flipboard.util.AccountHelper;

/**
 * Results of a sign-in with another service. The sign-in steps report under their own names,
 * which all lead to the three main callbacks; each caller overrides the ones it needs.
 */
public interface GoogleAuthCallback {

    /** The service signed the user in and handed over a token. */
    default void onSignInSuccess(String serviceId, String token, String emailAlias, String username) {
    }

    default void onSsoError(String serviceId, String errorTitle, String errorMessage) {
    }

    default void onUserCancelled(AccountHelper.SignInMethod signInMethod) {
    }

    default void onLoginSuccess(String serviceId, String token, String emailAlias, String username) {
        onSignInSuccess(serviceId, token, emailAlias, username);
    }

    default void onLoginError(String serviceId, String errorTitle, String errorMessage) {
        onSsoError(serviceId, errorTitle, errorMessage);
    }

    default void onLoginCancelled(AccountHelper.SignInMethod signInMethod) {
        onUserCancelled(signInMethod);
    }

    default void onCanceled(AccountHelper.SignInMethod signInMethod) {
        onUserCancelled(signInMethod);
    }

    /** A Google sign-in finished; the id token is the one sent to the content API. */
    default void onSuccess(String accountName, String authToken, String httpToken, String idToken) {
        onSignInSuccess("googleplus", idToken != null ? idToken : authToken, accountName, null);
    }

    default void onFailure(String code, String message, String stage) {
        onSsoError("googleplus", code, message);
    }
}
