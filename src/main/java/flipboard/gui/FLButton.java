/*
 * Sets a button's typeface from FlipboardManager's typefaces, taking the weight from the custom
 * fontweight attribute or, without it, from the standard textStyle attribute.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;

/**
 * Button that uses the app typeface for the weight given by fontweight or textStyle, like
 * {@link FLTextView}.
 */
public class FLButton extends android.support.v7.widget.AppCompatButton {

    public FLButton(Context context) {
        super(context);
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstanceStatic().getTypeface("normal"));
        }
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
    }

    private void applyFontWeight(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs, AppResources.styleable.FLTextView);
        String fontWeight = attr.getString(AppResources.styleable.FLTextView_fontweight);
        attr.recycle();
        // Without fontweight, any other textStyle, or none, falls back to normal; italic alone
        // gives normal, not bold.
        if (fontWeight == null) {
            // textStyle 0x1 and 0x3 are bold and bold|italic.
            String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            fontWeight = "0x1".equals(value) || "0x3".equals(value) ? "bold" : "normal";
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstanceStatic().getTypeface(fontWeight));
        }
    }
}
