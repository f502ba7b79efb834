package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

/**
 * One page of the contributors (members, experts) of a magazine or group, with the key of the
 * next page.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
    public String pageKey;
}
