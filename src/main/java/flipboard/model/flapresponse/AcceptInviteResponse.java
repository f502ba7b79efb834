package flipboard.model.flapresponse;

import flipboard.model.Magazine;

import java.util.List;

/**
 * The answer to accepting an invitation to contribute to a magazine.
 */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    /**
     * The magazine joined; created tells whether the user was newly added to it.
     */
    public List<Magazine> results;
    public boolean created;
}
