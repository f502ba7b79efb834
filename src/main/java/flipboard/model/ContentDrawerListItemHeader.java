package flipboard.model;

/**
 * A header row of a content drawer list, with an optional second title.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String subtitle;

    public ContentDrawerListItemHeader(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public int getItemType() {
        return 6;
    }
}
