package flipboard.gui.section.cover;

import flipboard.model.Image;

/**
 * Someone who made a section, as named on its cover.
 */
public final class ContributorItem {
    public final String name;
    public final Image avatar;

    public ContributorItem(String name, Image avatar) {
        this.name = name;
        this.avatar = avatar;
    }
}
