package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

/**
 * The topics a board can be customized with.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    /**
     * The groups of topics to choose from, each listing its topics as subsections.
     */
    public List<TopicInfo> groups;
}
