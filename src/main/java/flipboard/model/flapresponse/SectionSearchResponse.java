package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

/**
 * The topics found by a section search.
 */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public List<TopicInfo> topics;
}
