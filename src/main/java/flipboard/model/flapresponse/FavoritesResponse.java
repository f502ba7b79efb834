package flipboard.model.flapresponse;

import flipboard.model.TocSection;

import java.util.List;

/**
 * The user's favorite sections with the version of the list.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
    public int version;
    public List<TocSection> favorites;
}
