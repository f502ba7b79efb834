package flipboard.model.flapresponse;

import flipboard.model.Image;
import flipboard.model.SidebarGroup;

import java.util.List;

/**
 * The content guide of a section: groups of related sections (e.g. "publishers") and the sidebar
 * groups to show beside it.
 */
public class ContentGuideResponse extends FlipboardBaseResponse {
    private List<Group> groups;
    public List<SidebarGroup> sidebarGroups;

    public List<Group> getGroups() {
        return groups;
    }

    public static class Group {
        private String groupid;
        private List<Section> sections;

        public String getGroupid() {
            return groupid;
        }

        public List<Section> getSections() {
            return sections;
        }
    }

    /**
     * A section of a group, with its follower count.
     */
    public static class Section {
        private String remoteid;
        private String title;
        private String description;
        private Image image;
        private int followers;

        public String getRemoteid() {
            return remoteid;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Image getImage() {
            return image;
        }

        public int getFollowers() {
            return followers;
        }
    }
}
