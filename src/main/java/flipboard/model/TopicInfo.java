package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * A topic, or another section, that can be picked for a board or as a favorite, with its
 * sub-topics.
 */
public class TopicInfo extends BaseModel {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_QUASI_TOPIC = "quasiTopic";

    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public int followers;
    public boolean preselect;
    public String customizationType;
    public List<TopicInfo> subsections;
    /**
     * Whether the user picked it; local state only.
     */
    public transient boolean isSelected;

    /**
     * The remote id identifies a topic.
     */
    public String getId() {
        return remoteid;
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }

    /**
     * A quasi-topic stands for a search rather than a section of its own.
     */
    public boolean isQuasiTopic() {
        return FEED_TYPE_QUASI_TOPIC.equals(feedType);
    }
}
