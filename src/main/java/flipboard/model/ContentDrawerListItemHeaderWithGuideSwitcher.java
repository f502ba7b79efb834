package flipboard.model;

/**
 * A header row that carries the content guide's edition switch.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        super(null, null);
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return 7;
    }
}
