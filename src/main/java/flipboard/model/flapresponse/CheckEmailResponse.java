package flipboard.model.flapresponse;

/**
 * Whether an email address can be used for a new account. An address that already has one is
 * answered with error code 3109.
 */
public class CheckEmailResponse extends FlipboardBaseResponse {
    public boolean valid;
}
