package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

/**
 * Boards suggested to the user: those recommended for the user and those editors picked.
 */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> recommendedResults;
    public List<TopicInfo> editorialResults;

    /**
     * A usable answer succeeded and holds at least one suggestion.
     */
    public boolean isValid() {
        return success && ((recommendedResults != null && !recommendedResults.isEmpty())
                || (editorialResults != null && !editorialResults.isEmpty()));
    }
}
