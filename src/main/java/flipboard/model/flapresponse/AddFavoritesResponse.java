package flipboard.model.flapresponse;

/**
 * The answer to adding favorites: the new version of the favorites list.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public int version;
}
