package flipboard.gui.section;

import flipboard.model.FeedItem;

/**
 * A franchise: a titled run of section pages made from one group item of a feed, with a link to
 * the franchise's own section.
 */
public final class Franchise {
    /** The group item the pages are made of. */
    public final FeedItem item;
    public String title;
    /** Title of the link to the franchise's own section. */
    public String footerTitle;
    /** Remote id of the franchise's own section. */
    public String remoteId;
    /** Zero-based page of the franchise that a group shows. */
    public int currentPage;
    public int pageCount;

    public Franchise(FeedItem item) {
        this.item = item;
    }
}
