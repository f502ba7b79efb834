package flipboard.model;

/**
 * A section entry of a content drawer list. The remote id may come as a string or a number.
 */
public class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public Object remoteid;
    public String feedType;
    public String imageURL;

    @Override
    public int getItemType() {
        return 4;
    }
}
