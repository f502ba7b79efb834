package flipboard.gui;

/**
 * A text-bearing view in an item row, which lists and settings rows fill without knowing which
 * text view class the layout used.
 */
public interface ItemView {
    void setText(CharSequence text);

    void setVisibility(int visibility);

    void setTextColor(int color);

    void setShadowLayer(float radius, float dx, float dy, int shadowColor);

    /**
     * Sets the text size to size in the given TypedValue unit.
     */
    void setTextSizeCompat(int unit, int size);

    /**
     * The text size in pixels.
     */
    float getTextSize();
}
