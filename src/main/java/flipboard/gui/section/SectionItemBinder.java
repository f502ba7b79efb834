package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A part of an item view that shows something of the item, such as its attribution.
 */
public interface SectionItemBinder {
    void bind(Section section, FeedItem item);

    /** Shows the part light on dark (true) or dark on light (false). */
    void setInverted(boolean inverted);
}
