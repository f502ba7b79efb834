/*
 * A text view that chooses its typeface from a custom font-weight attribute or the standard
 * textStyle flag, configures its paint, and enables link touch handling whenever it is given
 * spanned text. setLinkHighlight recolours the link spans already in the text and requests a
 * redraw.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.TextUtil;

public class FLTextView extends android.support.v7.widget.AppCompatTextView implements ItemView {
	public FLTextView(Context context) {
		super(context);
		// The code-only constructor just sets the normal typeface and does not configure the
		// paint.
		setTypeface(FlipboardManager.getInstanceStatic().getNormal());
	}

	public FLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontWeight(attrs);

		if (!isInEditMode()) {
			DisplayUtil.configurePaint(getPaint());
		}
	}

	public FLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontWeight(attrs);

		if (!isInEditMode()) {
			DisplayUtil.configurePaint(getPaint());
		}
	}

	/* This is called in the constructor to set the font
	 * based on the provided fontweight.
	 */
	private void applyFontWeight(AttributeSet attrs) {
		TypedArray attr = getContext().obtainStyledAttributes(attrs, AppResources.styleable.FLTextView);
		// The array is recycled straight after the one value is read.
		String fontWeightStr = attr.getString(AppResources.styleable.FLTextView_fontweight);
		attr.recycle();

		// Without a fontweight value, android:textStyle 0x1 (bold) or 0x3 (bold|italic) maps to
		// "bold"; everything else maps to "normal".
		if (fontWeightStr == null) {
			String value  = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textStyle");
			fontWeightStr = "normal";
			if (value != null) {
				if (value.equals("0x1") || value.equals("0x3")) {
					fontWeightStr = "bold";
				}
			}
		}

		if (!isInEditMode()) setTypeface(FlipboardManager.getInstanceStatic().getTypeface(fontWeightStr));
	}

	@Override
	public void setText(final CharSequence text, TextView.BufferType type) {
		// Any span of any type counts, not just link spans; the listener is added before the text
		// is stored and is not removed if later text has no spans.
		boolean linkable = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0;
		if (linkable) {
			setOnTouchListener(new TextUtil.LinkTouchListener());
		}
		super.setText(text, type);
	}

	public final void setLinkHighlight(boolean highlight) {
		// White is used while highlighted, the darker link blue otherwise.
		int color = ContextCompat.getColor(getContext(), highlight ? AppResources.color.white : AppResources.color.text_link_darker_blue);

		CharSequence text = getText();
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned)text;
			TextUtil.LinkSpan[] linkSpans = spanned.getSpans(0, spanned.length(), TextUtil.LinkSpan.class);
			if (linkSpans.length != 0) {
				for (TextUtil.LinkSpan span : linkSpans) {
					span.setColor(color);
				}
				// Changing a span's colour does not redraw the view, so an invalidate is posted;
				// it is skipped when there are no link spans.
				postInvalidate();
			}
		}
	}

    @Override
    public final void setTextSizeCompat(int unit, int size) {
        // Unlike the edit texts, the unit is passed straight to the platform, which does the
        // conversion.
        super.setTextSize(unit, size);
    }
}
