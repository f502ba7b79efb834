package flipboard.model;

import java.util.List;

/**
 * A section of the content guide. A group of them (a tab or the spotlight) has a groupid and
 * lists its sections; a section may be shown as a brick image under its subhead.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String groupid;
    public String subhead;
    public ConfigBrick brick;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupid) {
        return groupid != null && groupid.equals(this.groupid);
    }
}
