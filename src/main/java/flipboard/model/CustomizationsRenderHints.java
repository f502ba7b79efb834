package flipboard.model;

import flipboard.json.BaseModel;

import java.util.List;

/**
 * Rendering hints that an editor set on an item: its display size and style, numbering, how many
 * pages it spans, gallery layout, text overlays and whether its video autoplays muted.
 */
public class CustomizationsRenderHints extends BaseModel {
    public enum Size {
        Small, Medium, Large
    }

    public Size size;
    public String style;
    public boolean numbered;
    public Integer multipageSpan;
    public Boolean autoplayWithoutSound;
    public List<GalleryCustomizations> galleryLayout;
    public List<OverlayCustomizations> overlays;
}
