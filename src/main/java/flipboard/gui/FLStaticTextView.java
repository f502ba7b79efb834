/*
 * Lays out plain text as positioned line pieces and draws them with a single shared Paint. The
 * constructor reads styled attributes into the paint and the line limits, and the setters change
 * the text or metrics and mark the cached layout stale. onMeasure calls measureContent, which runs
 * formatText to normalize the characters, measure them into the static charWidths buffer and break
 * them into TextLine and LiteralLine pieces. The line breaking handles word wrap, soft-hyphen
 * breaks, CJK break rules, optional full justification, a right-side block to flow around and an
 * ellipsis on the last allowed line. onDraw reruns formatText, which returns at once when the size
 * is cached, and then draws each piece.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import flipboard.res.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Utils;
import flipboard.toolbox.filter.BooleanFilter;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight view that lays out and draws static text.
 */
public class FLStaticTextView extends View implements ItemView, BooleanFilter {
    /**
     * Debug logger; when it is enabled, formatText logs its decisions, onDraw paints a layout
     * overlay and the last-line ellipsis path checks pieces through validateLines.
     */
    private static final Log textLog = Log.getLog("text");
    /**
     * Per-character advance widths for the text being formatted, shared by every instance because
     * it is static; formatText fills it from index 0 and reads it within the same call, and clamps
     * the character count to its 8192 entries.
     */
    private static final float[] charWidths = new float[8192];
    /**
     * When enabled, onMeasure counts calls in measureCount and sums their time in measureNanos.
     */
    private static final Log measureLog = Log.getLog("measure");

    public static enum BlockType {
        // Position of a block on the right side that the text flows around
        TOP_RIGHT,
        BOTTOM_RIGHT,
    }

    /**
     * Null means no block; it is set only through setBlockLayout.
     */
    private BlockType blockType;
    /**
     * Working copy of the text after normalizeText, grown only when too short so later layouts
     * reuse it; TextLine indices point into it.
     */
    char[] textChars;
    private int measureCount;
    private long measureNanos;
    /**
     * Number of lines the height is sized for in measureContent when the lines attribute is
     * positive; zero leaves the height to the text.
     */
    private int fixedLines;
    private int minLines;
    /**
     * Zero means no limit; a negative value makes formatText produce no lines.
     */
    private int maxLines;
    /**
     * Text size as it was last passed in, read back by getTextSize.
     */
    private int textSizePx;
    /**
     * Width and height of the right-side block from setBlockLayout; lines beside it are limited to
     * exclusionWidth minus the left padding.
     */
    private int exclusionWidth;
    private int exclusionHeight;
    /**
     * View size, padding included, that lines was last built for; formatText reuses lines while
     * both values match.
     */
    private int cachedWidth;
    private int cachedHeight;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Font leading added between consecutive lines, refreshed from the font metrics on each full
     * layout.
     */
    public float leading;
    private CharSequence text = "";
    /**
     * Positioned pieces from the last layout, or null when the text or a limit changed and a new
     * layout is needed.
     */
    private List<TextLine> lines;
    private int lineCount;
    private int textColor;
    /**
     * textHeight is the font's top-to-bottom height; lineHeight scales it by
     * lineSpacingMultiplier.
     */
    private float textHeight;
    private float lineHeight;
    /**
     * Cached widths of a space, a hyphen and an ellipsis; a spaceWidth of zero tells formatText to
     * measure all three again.
     */
    private float spaceWidth;
    private float hyphenWidth;
    private float ellipsisWidth;
    private boolean justify;
    /**
     * Forces measureContent to call formatText even when the size is unchanged.
     */
    private boolean needsLayout;
    /**
     * Width of the widest laid-out line without padding, used for the wrap-content width.
     */
    private float measuredWidth;
    /**
     * When true, each TextLine is drawn right-aligned and the trailing ellipsis piece is left out.
     */
    boolean rtl;

    private float lineSpacingMultiplier = 1f;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, AppResources.Attr.FLStaticTextView);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources.Theme theme = context.getTheme();

        DisplayUtil.setupPaint(paint);

        //
        // Parse attributes
        //
        int defaultTextSizePx = 14;
        String fontWeight = null;
        int fixedLines = 0;
        int maxLines = 0;
        int minLines = 0;
        int shadowColor = 0;
        int textColor = 0xff000000; // Start with black
        float shadowDx = 0f;
        float shadowDy = 0f;
        float shadowRadius = 2f;

        // When defStyle is nonzero, the FLStaticTextView theme attribute becomes the default style
        // attribute and defStyle the default style resource; when it is zero, no default style
        // attribute is used and the attribute id is passed as the default style resource.
        int intStyle = (defStyle != 0 ? AppResources.Attr.FLStaticTextView : defStyle);
        int intStyleDef = (defStyle != 0 ? defStyle : AppResources.Attr.FLStaticTextView);
        TypedArray array = theme.obtainStyledAttributes(attrs, AppResources.Styleable.FLStaticTextView, intStyle, intStyleDef);
        // Walks only the attributes actually set, so the locals keep their defaults for the rest.
        for (int i = 0, n = array.getIndexCount(); i < n; ++i) {
            int attr = array.getIndex(i);
            if (attr == AppResources.Styleable.FLStaticTextView_android_lines) {
                fixedLines = array.getInt(attr, 0);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_maxLines) {
                maxLines = array.getInt(attr, 0);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_minLines) {
                minLines = array.getInt(attr, 0);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_text) {
                // Assigns the field directly, bypassing setText's equality check and layout
                // request; the first formatText still lays it out because lines is null at that
                // point.
                text = array.getText(attr);
                this.setContentDescription(text);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_textSize) {
                defaultTextSizePx = array.getDimensionPixelSize(attr, defaultTextSizePx);
            } else if (attr == AppResources.Styleable.FLStaticTextView_fontweight) {
                fontWeight = array.getString(AppResources.Styleable.FLStaticTextView_fontweight);
            } else if (attr == AppResources.Styleable.FLStaticTextView_justification) {
                String justification = array.getString(AppResources.Styleable.FLStaticTextView_justification);
                if ("full".equals(justification)) {
                    justify = true;
                }
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_lineSpacingMultiplier) {
                lineSpacingMultiplier = array.getFloat(attr, 1f);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_textColor) {
                textColor = array.getInt(attr, 0);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_shadowColor) {
                shadowColor = array.getInt(attr, 0);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_shadowDx) {
                shadowDx = array.getFloat(attr, 0f);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_shadowDy) {
                shadowDy = array.getFloat(attr, 0f);
            } else if (attr == AppResources.Styleable.FLStaticTextView_android_shadowRadius) {
                shadowRadius = array.getFloat(attr, 0f);
            } else if (attr == AppResources.Styleable.FLStaticTextView_textAlignment) {
                int mode = array.getInt(AppResources.Styleable.FLStaticTextView_textAlignment, 0);
                switch (mode) {
                // 0 is left-to-right, 1 is right-to-left, and 2 follows ShareHelper.isRtlLayout().
                case 0:
                    setRtlAlignment(false);
                    break;
                case 1:
                    setRtlAlignment(true);
                    break;
                case 2:
                    setRtlAlignment(ShareHelper.isRtlLayout());
                    break;
                }
            }
        }
        array.recycle();
        // An explicit fontweight wins; otherwise the android textStyle attribute picks bold or
        // normal.
        if (fontWeight == null) {
            fontWeight = "normal";
            if (attrs != null) {
                // Reads the raw XML value on this element, so the style only counts when it is
                // written directly on the view, not when it comes through a style or theme.
                String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                    // Style is bold or bold_italic
                    fontWeight = "bold";
                }
            }
        }

        //
        // Store attributes
        //
        this.fixedLines = fixedLines;
        this.maxLines = maxLines;
        this.minLines = minLines;
        textSizePx = defaultTextSizePx;
        // Skipped in the layout editor preview so it does not call FlipboardManager.
        if (!isInEditMode()) {
            Typeface typeface = FlipboardManager.getInstance().getTypeface(fontWeight);
            paint.setTypeface(typeface);
        }
        paint.setTextSize(defaultTextSizePx);
        setTextColor(textColor);
        // A shadow is set only when a color was given; the other shadow attributes alone have no
        // effect.
        if (shadowColor != 0) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    /**
     * Resolves a string resource and goes through the same path as setText.
     */
    public void setText(int resid) {
        setText(getContext().getString(resid));
    }

    @Override
    public void setText(CharSequence text) {
        setTextAndJustification(text, null);
    }

    /**
     * Replaces the text and schedules a fresh layout; justification is only used to choose the
     * text direction.
     */
    public final void setTextAndJustification(CharSequence text, String justification) {
        if (text == null) {
            text = "";
        }
        // Identical text is a no-op: the cached lines stay, and an RTL justification passed with
        // it is not applied either.
        if (text.equals(this.text)) {
            return;
        }

        // The content description mirrors the text for accessibility.
        setContentDescription(text);
        this.text = text;
        // Clearing lines defeats formatText's size cache and needsLayout defeats measureContent's
        // check, so the next measure rebuilds the lines.
        lines = null;
        needsLayout = true;
        invalidate();
        requestLayout();
        // This only turns RTL on and justification off; an LTR direction leaves an earlier rtl
        // value in place.
        if (ShareHelper.getTextDirection(justification) == View.LAYOUT_DIRECTION_RTL) {
            justify = false;
            rtl = true;
        }
    }

    /**
     * Zeroing spaceWidth makes the next formatText remeasure the space, hyphen and ellipsis in the
     * new typeface.
     */
    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        spaceWidth = 0;
    }

    @Override
    public void setTextColor(int color) {
        // Stored apart from the paint and applied in onDraw, so only a redraw is needed.
        textColor = color;
        invalidate();
    }

    public void setTextColorResource(int resId) {
        setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int shadowColor) {
        paint.setShadowLayer(radius, dx, dy, shadowColor);
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public final void setTextSizeCompat(int unit, int size) {
        setTextSize(unit, size);
    }

    /**
     * The size is converted to pixels with the display metrics for the paint, while textSizePx
     * keeps the value in the caller's unit; spaceWidth is zeroed so the special widths are
     * remeasured.
     */
    public final void setTextSize(int unit, int size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
        spaceWidth = 0;
        textSizePx = size;
    }

    @Override
    public float getTextSize() {
        return textSizePx;
    }

    /**
     * Zeroing the cached size and lines makes the next formatText rebuild with the new limit.
     */
    public void setMaxLines(int maxLines) {
        cachedWidth = cachedHeight = 0;
        lines = null;
        this.maxLines = maxLines;
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMinLines() {
        return minLines;
    }

    /**
     * Distance between the baselines of two consecutive lines.
     */
    public float getLineHeight() {
        return lineHeight + leading;
    }

    /**
     * Number of lines from the last formatText; zero when it produced no lines.
     */
    public int getLineCount() {
        return lineCount;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * One run of characters textChars[start, end) drawn with its baseline at y; x is the left
     * offset within the padded area, or the offset from the right edge in RTL.
     */
    class TextLine {
        int start;
        int end;
        float x;
        float y;
        float width;

        /**
         * Set when the run is followed by a space; justification widens the gap after such runs.
         */
        boolean expandable;

        TextLine(int start, int end, float x, float y, float width) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        /**
         * In RTL the width is remeasured and the run is placed so it ends x pixels from the view's
         * right edge; the onDraw translation by -paddingRight keeps it inside the padding.
         */
        void draw(Canvas canvas) {
            if (rtl) {
                width = paint.measureText(new String(textChars, start, end - start));
                canvas.drawText(textChars, start, end - start, getWidth() - width - x, y, paint);
            } else {
                canvas.drawText(textChars, start, end - start, x, y, paint);
            }
        }

        String getString() {
            return new String(textChars, start, end - start);
        }

        @Override
        public String toString() {
            return Format.format("%d-%d,%f,%f,%f,%s%s",
                    start, end, x, y, width,
                    expandable ? "#," : "",
                    getString());
        }
    }

    /**
     * A piece whose text is its own string rather than a range of textChars, used for inserted
     * hyphens and ellipses; start and end index that string, and it always draws at x whatever rtl
     * is.
     */
    final class LiteralLine extends TextLine {
        final String text;

        LiteralLine(String text, float x, float y, float width) {
            super(0, text.length(), x, y, width);
            this.text = text;
        }

        @Override
        final void draw(Canvas canvas) {
            canvas.drawText(text, x, y, paint);
        }

        @Override
        final String getString() {
            return text;
        }

        @Override
        public final String toString() {
            return Format.format("%f,%f,%s", x, y, text);
        }
    }

    /**
     * The lines are dropped and the view is marked for layout only when the type or size differs;
     * forceLayout flags the next layout pass without requesting one.
     */
    public final void setBlockLayout(BlockType type, int width, int height) {
        if (width != exclusionWidth || height != exclusionHeight || type != blockType) {
            exclusionWidth = width;
            exclusionHeight = height;
            blockType = type;
            lines = null;
            needsLayout = true;
            forceLayout();
        }
    }

    /**
     * Copies the text into cc, rewrites it in place and returns the new length. The write index ic
     * never passes the read index i, because each kept character is written with no more chars
     * than it was read with, so the source is read before it is overwritten. A maxLines above zero
     * stops at the maxLines-th newline: with maxLines 2, "a\nb\nc" becomes "a\nb".
     */
    private static int normalizeText(CharSequence cs, int length, char[] cc, int maxLines, boolean keepSoftHyphens) {
        TextUtils.getChars(cs, 0, length, cc, 0);
        int i = 0;
        int ic = 0;
        int lines = 0;
        while (i < length) {
            int ch;
            // Reads whole code points so surrogate pairs are copied as pairs.
            ch = Character.codePointAt(cc, i, length);
            i += Character.charCount(ch);
            // A CR LF pair keeps only the LF; a lone CR becomes LF.
            if (ch == '\r') {
                if (i < length && cc[i] == '\n') {
                    continue;
                }
                ch = '\n';
            } else if (ch != '\n' && (ch <= 32 || ch >= 127)) {
                // Soft hyphens are kept only for multi-line layouts, where formatText can break at
                // them.
                if (ch == 0xad) {
                    if (!keepSoftHyphens) {
                        continue;
                    }
                } else if (ch == 0x200b || ch == 0xa0) {
                    // Zero width and non-breaking spaces are kept as they are
                } else if (Character.isSpaceChar(ch)) {
                    if (ic == 0 || Character.isSpaceChar(cc[ic - 1])) {
                        continue;
                    }
                    ch = ' ';
                } else if (Character.isISOControl(ch) || Character.getType(ch) == Character.PRIVATE_USE) {
                    continue;
                }
            }
            // The newline is counted first, and copying stops before it is written once the limit
            // is reached; otherwise a space just before it is removed.
            if (ch == '\n') {
                lines++;
                if (maxLines > 0 && lines >= maxLines) {
                    break;
                }
                if (ic > 0 && cc[ic - 1] == ' ') {
                    ic--;
                }
            }
            ic += Character.toChars(ch, cc, ic);
        }
        // Trailing space characters, non-breaking ones included, are trimmed.
        while (ic > 0 && Character.isSpaceChar(cc[ic - 1])) {
            ic--;
        }
        return ic;
    }

    /**
     * Breaks the text into positioned pieces for the given view size, padding included. Each outer
     * pass places one word: a run ending at a space, a newline, a zero-width space or an allowed
     * break. Soft hyphens split a word into syllable pieces. A word that overflows is cut back to
     * its last hyphen point and placed again on the next line. Sets lines, lineCount and
     * measuredWidth, and always leaves lines non-null.
     */
    private void formatText(int measuredWidth, int measuredHeight) {
        // lines is non-null only after a layout for the current text and limits, so equal sizes
        // mean the previous result still holds.
        if (lines != null && cachedWidth == measuredWidth && cachedHeight == measuredHeight) {
            return;
        }

        textLog.debug("formatText mw=%d/%d, mh=%d/%d", measuredWidth, cachedWidth, measuredHeight, cachedHeight);

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Recomputed on each rebuild so that size, typeface and spacing changes take effect.
        textHeight = fm.bottom - fm.top;
        lineHeight = textHeight * lineSpacingMultiplier;
        leading = fm.leading;

        cachedWidth = measuredWidth;
        cachedHeight = measuredHeight;
        // These fields are reset before the early returns below, so a view with no room or no text
        // ends up with an empty list and a lineCount of 0.
        lines = new ArrayList<TextLine>(10);
        lineCount = 0;

        this.measuredWidth = 0;

        float x, y, ww, offset, remainder;
        int i, s, nchars;
        char ch;

        measuredWidth -= getPaddingLeft() + getPaddingRight();
        measuredHeight -= getPaddingTop() + getPaddingBottom();

        int textLength = text.length();
        // No lines at all when there is no width, less than one line of height, a negative
        // maxLines, no text, or less height than minLines lines need.
        if (measuredWidth <= 0 || measuredHeight < lineHeight || maxLines < 0 || textLength == 0 || (minLines > 0 && measuredHeight < minLines * lineHeight)) {
            return;
        }

        if (textChars == null || textChars.length < textLength) {
            textChars = new char[textLength];
        }
        // Soft hyphens are kept unless the view is limited to a single line.
        nchars = normalizeText(text, textLength, textChars, maxLines, maxLines != 1);
        // The text is limited to the size of the character width buffer
        nchars = Math.min(nchars, 8192);

        if (nchars == 0) {
            return;
        }

        // One width per char of the normalized buffer, indexed like textChars.
        paint.getTextWidths(textChars, 0, nchars, charWidths);

        if (spaceWidth == 0) {
            float[] sc = new float[3];
            // Measured in one call and cached until spaceWidth is zeroed again.
            paint.getTextWidths(" -\u2026", 0, 3, sc);
            spaceWidth = sc[0];
            hyphenWidth = sc[1];
            ellipsisWidth = sc[2];
        }

        final char[] buffer = textChars;

        // The first baseline sits at the font's ascent so the glyph tops start at the padded top.
        y = -fm.top;
        lineCount = 1;
        int linesLimit = maxLines;
        if (linesLimit == 0) {
            linesLimit = Integer.MAX_VALUE;
        }

        // The first line takes lineHeight and each later one lineHeight + leading. With 100 px of
        // height, lineHeight 20 and leading 5: (100 - 20) / 25 = 3.2, truncated to 3, plus 1 gives
        // 4 lines, which use 20 + 3 * 25 = 95 px.
        linesLimit = Math.min(linesLimit, (int) ((measuredHeight - lineHeight) / (lineHeight + leading)) + 1);

        // Whether the current line is the last one allowed
        boolean isLastLine = lineCount >= linesLimit;

        // ch is the char at s, or 0 at the end of the text; normalizeText removes NUL, so 0 is
        // unambiguous.
        ch = buffer[0];
        s = 0;
        TextLine lastLine = null;
        // isFirstWord marks that nothing is placed yet on the current line, wordCount counts runs
        // followed by a space for justification, and lineStart is the index in lines of the
        // current line's first piece.
        boolean isFirstWord = true;
        int wordCount = 0;
        x = 0;
        int lineStart = 0;

        // Whether the current line is beside a block at the top right
        boolean hasUpperRightBlock;

        // Whether the current line is beside a block at the bottom right
        boolean hasLowerRightBlock;

        while (true) {
            // Evaluated on every pass from the current baseline y; lines beside the block get the
            // narrower maxWidth.
            hasUpperRightBlock = (blockType == BlockType.TOP_RIGHT && y + fm.top < exclusionHeight);
            hasLowerRightBlock = (blockType == BlockType.BOTTOM_RIGHT && y - fm.top > measuredHeight - exclusionHeight);
            // Keeps the reported width from exceeding the available width.
            this.measuredWidth = Math.min(this.measuredWidth, measuredWidth);
            int maxWidth = (hasUpperRightBlock || hasLowerRightBlock ? exclusionWidth - getPaddingLeft() : measuredWidth);

            if (ch == 0) {
                this.measuredWidth = Math.max(this.measuredWidth, x);
                break;
            }
            // Skips the single separator the previous word left at s; normalizeText has already
            // collapsed runs of spaces.
            if (ch == ' ' || ch == '\u200b') {
                if (++s == nchars) {
                    ch = 0;
                } else {
                    ch = buffer[s];
                }
            }

            // vc is where this word's pieces start in lines. s0, vc0 and hw0 are the restart point
            // for wrapping: the word start by default, moved to the latest soft hyphen that leaves
            // room for a hyphen, and needshyphen tells the wrap to add a hyphen there. ww is the
            // width of the syllables already placed and cw the width of the uncommitted chars from
            // s to i.
            int vc = lines.size();
            int s0 = s;
            int vc0 = vc;
            float hw0 = 0;
            boolean needshyphen = false;
            boolean needspace;

            i = s0;
            ww = 0;
            float cw = 0;

            while (true) {
                // End of the word
                if (ch == 0 || ch == '\n' || ch == ' ' || ch == '\u200b') {
                    needspace = true;
                    break;
                }

                // The soft hyphen itself adds no width and is skipped by moving s past it.
                if (ch == '\u00ad') {
                    // Soft hyphen: commit the syllable if it still fits together with a hyphen
                    if (x + ww + cw + hyphenWidth <= maxWidth) {
                        lines.add(new TextLine(s, i, x + ww, y, cw));
                        s = i + 1;
                        ww += cw;

                        // Remember this point for breaking with a hyphen if there is room for it
                        if (x + ww + hyphenWidth <= maxWidth) {
                            vc0 = lines.size();
                            hw0 = ww;
                            s0 = s;
                            needshyphen = true;
                        }
                        // lastLine is cleared so the next word gets its own piece instead of
                        // extending this syllable.
                        lastLine = null;
                        cw = 0;
                        isFirstWord = false;
                    }
                } else {
                    cw += charWidths[i];
                }
                if (++i == nchars) {
                    ch = 0;
                } else {
                    ch = buffer[i];
                }

                // At the end of the text the loop goes round once more and stops at the
                // end-of-word check.
                if (ch == 0) {
                    continue;
                }

                // Decides whether the word may end between buffer[i-1] and ch without a space.
                // Closing punctuation in ch blocks a break; then opening punctuation before it
                // blocks one; then a hyphen or listed punctuation before it allows one; otherwise
                // CJK ideographs and kana boundaries allow one.
                boolean breakable;
                switch (ch) {
                // Never break before closing punctuation
                case ' ':
                case '!':
                case '%':
                case ')':
                case ',':
                case '.':
                case ':':
                case ';':
                case '>':
                case '?':
                case ']':
                case '}':
                case '\u00a2':
                case '\u00a8':
                case '\u00b0':
                case '\u00b7':
                case '\u00bb':
                case '\u02c7':
                case '\u02c9':
                case '\u2015':
                case '\u2016':
                case '\u2019':
                case '\u201d':
                case '\u201e':
                case '\u201f':
                case '\u2020':
                case '\u2021':
                case '\u203a':
                case '\u2103':
                case '\u2236':
                case '\u3001':
                case '\u3002':
                case '\u3003':
                case '\u3006':
                case '\u3009':
                case '\u300b':
                case '\u300c':
                case '\u300d':
                case '\u300e':
                case '\u300f':
                case '\u3011':
                case '\u3015':
                case '\u3017':
                case '\u3019':
                case '\u301e':
                case '\u301f':
                case '\ufe35':
                case '\ufe39':
                case '\ufe3d':
                case '\ufe3f':
                case '\ufe43':
                case '\ufe58':
                case '\ufe5a':
                case '\ufe5c':
                case '\uff01':
                case '\uff02':
                case '\uff05':
                case '\uff07':
                case '\uff09':
                case '\uff0c':
                case '\uff0e':
                case '\uff1a':
                case '\uff1b':
                case '\uff1f':
                case '\uff3d':
                case '\uff40':
                case '\uff5c':
                case '\uff5d':
                case '\uff5e':
                case '\uff60': {
                    breakable = false;
                    break;
                }
                default: {
                    switch (buffer[i - 1]) {
                    // Never break after opening punctuation
                    case '$':
                    case '(':
                    case '*':
                    case ',':
                    case '[':
                    case '\u00a3':
                    case '\u00a5':
                    case '\u00ab':
                    case '\u00b7':
                    case '\u2018':
                    case '\u201c':
                    case '\u3008':
                    case '\u300a':
                    case '\u300c':
                    case '\u300e':
                    case '\u3010':
                    case '\u3014':
                    case '\u3016':
                    case '\u3018':
                    case '\u301d':
                    case '\ufe57':
                    case '\ufe59':
                    case '\ufe5b':
                    case '\uff04':
                    case '\uff08':
                    case '\uff0e':
                    case '\uff3b':
                    case '\uff5b':
                    case '\uff5f':
                    case '\uffe1':
                    case '\uffe5': {
                        breakable = false;
                        break;
                    }
                    default:
                        switch (buffer[i - 1]) {
                        // Break after these characters
                        case '-':
                        case '\u00b7':
                        case '\u3001':
                        case '\u3002':
                        case '\u3009':
                        case '\u300b':
                        case '\u3011':
                        case '\uff02':
                        case '\uff07':
                        case '\uff09':
                        case '\uff0c':
                        case '\uff0e':
                        case '\uff1f':
                        case '\uff5d': {
                            breakable = true;
                            break;
                        }
                        default:
                            if (ch >= 0x4e00 && ch <= 0x9faf || buffer[i - 1] >= 0x4e00 && buffer[i - 1] <= 0x9faf
                                    || ch >= 0x3040 && ch <= 0x309f && !(buffer[i - 1] >= 0x3040 && buffer[i - 1] <= 0x309f)
                                    || buffer[i - 1] >= 0x3040 && buffer[i - 1] <= 0x309f && !(ch >= 0x3040 && ch <= 0x309f)
                                    || ch >= 0x31f0 && ch <= 0x31ff && !(buffer[i - 1] >= 0x31f0 && buffer[i - 1] <= 0x31ff)
                                    || buffer[i - 1] >= 0x31f0 && buffer[i - 1] <= 0x31ff && !(ch >= 0x31f0 && ch <= 0x31ff)) {
                                // Break between CJK characters and where a kana script starts or ends
                                breakable = true;
                            } else {
                                breakable = false;
                            }
                            break;
                        }
                        break;
                    }
                }
                }
                // A break point ends the word here without a trailing space, so the next run may
                // move to the next line.
                if (breakable) {
                    textLog.debug("needsspace=false, ch='%c', ch=0x%x", ch, (int) ch);
                    needspace = false;
                    break;
                }
            }

            // The only word on the line doesn't fit
            if (isFirstWord) {
                float width = x + ww + measureChars(buffer, s0, i - s0, cw);
                if (width > maxWidth) {
                    // Drops chars from the end until what is left fits, stopping at s so it never
                    // goes back into placed syllables; ch becomes the first char left out.
                    while (i > s && (x + ww + measureChars(buffer, s0, i - s0, cw)) > maxWidth) {
                        --i;
                        ch = buffer[i];
                        cw -= charWidths[i];
                    }
                    // On the last allowed line the cut word is shortened further to make room for
                    // an ellipsis, and layout ends there.
                    if (isLastLine) {
                        // Ellipsize the word on the last line
                        float w = measureChars(buffer, s0, i - s0, cw);
                        while (i > s && (x + ww + w + ellipsisWidth) > maxWidth) {
                            --i;
                            cw -= charWidths[i];
                            w = measureChars(buffer, s0, i - s0, cw);
                        }
                        if (s < i) {
                            lines.add(new TextLine(s, i, x + ww, y, w));
                        }
                        textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", isFirstWord, s, i, nchars, textLength, text);
                        if (!rtl) {
                            lines.add(new LiteralLine("\u2026", x + ww + w, y, ellipsisWidth));
                        }
                        this.measuredWidth = Math.max(this.measuredWidth, x + ww + w + ellipsisWidth);
                        break;
                    } else {
                        // Put the cut word on its own line and continue with the rest on the next one
                        lines.add(new TextLine(s, i, x + ww, y, cw));
                        this.measuredWidth = Math.max(this.measuredWidth, x + ww + cw);
                        y += leading + lineHeight;
                        lineStart = lines.size();
                        ++lineCount;
                        if (lineCount >= linesLimit) {
                            isLastLine = true;
                        }
                        // The next line resumes at i, inside the same word, so a long word
                        // continues across lines.
                        s = i;

                        x = 0;
                        lastLine = null;
                        isFirstWord = true;
                        wordCount = 0;
                        continue;
                    }
                }
            }

            // cww is the width of the uncommitted part; in RTL the paint measures it, otherwise it
            // is the summed cw.
            float cww = measureChars(buffer, s0, i - s0, cw);

            if (isLastLine) {
                // At the end of the text no room for an ellipsis is needed. With maxWidth 100, the
                // word ending at 90 and ellipsisWidth 12, the total of 102 overflows, so the rest
                // of the text is checked.
                if ((x + ww + cww + (ch == 0 ? 0 : ellipsisWidth)) > maxWidth) {
                    textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s"
                            , x, ww, cww, (int) ch, maxWidth, x + ww + cww, i, nchars, textLength, text);
                    // The word doesn't fit on the line together with an ellipsis
                    remainder = ch == 0 ? -1 : (maxWidth - (x + ww + cww));
                    // Subtracts the widths of all remaining chars. With 10 px left, " ab" needs
                    // 11, so remainder is -1 and the ellipsis is used; " a" needs 7, which leaves
                    // 3 and lets layout go on.
                    for (int j = i; j < nchars && remainder >= 0; ++j) {
                        remainder -= charWidths[j];
                    }
                    textLog.debug("remainder=%f", remainder);

                    // Replace the word with an ellipsis unless the rest of the text fits
                    if (remainder < 0f) {
                        textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f",
                                y, lineHeight, measuredHeight, lineCount, maxLines, x + ww + cww, maxWidth, ellipsisWidth);

                        // Removes this word's syllable pieces so the ellipsis takes its place at
                        // x.
                        lines.subList(vc, lines.size()).clear();

                        if (!rtl) {
                            lines.add(new LiteralLine("\u2026", x, y, ellipsisWidth));
                        }
                        this.measuredWidth = Math.max(this.measuredWidth, x + ellipsisWidth);
                        if (textLog.enabled)
                            validateLines(maxWidth);
                        break;
                    }
                }
            }

            // Wrapping: the word goes to the next line from s0, keeping any syllables placed
            // before the last hyphen point.
            if (x + ww + cww > maxWidth) {
                // When a syllable was committed, the line's end moves back to the hyphen point.
                if (vc < vc0) {
                    ww = hw0;
                }

                // Go to a new line, starting over at the last hyphenation point
                if (s0 == nchars) {
                    ch = 0;
                } else {
                    ch = buffer[s0];
                }

                // Drops the pieces after the hyphen point; without a hyphen point this clears the
                // whole word.
                lines.subList(vc0, lines.size()).clear();

                // Needs hyphen
                if (needshyphen) {
                    lines.add(new LiteralLine("-", x + hw0, y, hyphenWidth));
                    ww += hyphenWidth;
                }

                // Justification skips the last line and lines narrower than 50 spaces.
                if (justify && !isLastLine && maxWidth > 50 * spaceWidth) {
                    // The final run's gap falls at the line end, so it does not count as a gap to
                    // widen.
                    if (justify && lastLine != null && lastLine.expandable) {
                        wordCount--;
                    }

                    if (wordCount > 0) {
                        // Spreads the leftover width over the gaps, but only when each gap grows
                        // by less than three spaces. With maxWidth 300, the line ending at 270 and
                        // 3 gaps, extra is 10, which is under 15 when spaceWidth is 5, so the
                        // pieces shift by 0, 10, 20 and 30 and the line ends at 300.
                        float extra = (maxWidth - (x + ww)) / wordCount;
                        if (extra < 3 * spaceWidth) {
                            offset = 0.0f;
                            for (int j = lineStart; j < lines.size(); ++j) {
                                TextLine line = lines.get(j);
                                line.x += offset;
                                if (line.expandable) {
                                    offset += extra;
                                }
                            }
                            this.measuredWidth = maxWidth;
                        }
                    }
                }

                this.measuredWidth = Math.max(this.measuredWidth, x + ww);
                if (isLastLine) {
                    break;
                }
                y += leading + lineHeight;
                lineStart = lines.size();
                ++lineCount;
                if (lineCount >= linesLimit) {
                    isLastLine = true;
                }
                // s goes back to s0 so the outer loop lays out the rest of the word again on the
                // new line.
                s = s0;

                x = 0;
                lastLine = null;
                isFirstWord = true;
                wordCount = 0;
            } else {
                TextLine line = lastLine;
                if (s < i) {
                    // Without justification, a word that follows another on the same line extends
                    // that piece, so a line is usually drawn with one call; justification needs a
                    // separate piece for each word it moves.
                    if (lastLine == null || justify) {
                        lines.add(line = new TextLine(s, i, x + ww, y, cww));
                        // Only a following space marks a gap; a break point or a zero-width space
                        // does not.
                        if (ch == ' ') {
                            line.expandable = true;
                            wordCount++;
                        }
                    } else {
                        lastLine.end = i;
                        lastLine.width = x + ww + cww - lastLine.x;
                        line = lastLine;
                    }
                }

                x += ww + cww;

                // Add space width for the word
                if (ch != '\n') {
                    if (ch != 0) {
                        if (ch != '\u200b' && needspace) {
                            x += spaceWidth;
                        }
                        isFirstWord = false;
                    }
                    // s now points at the separator, which the next pass skips.
                    s = i;
                    lastLine = line;
                } else {
                    // A newline ends the line even if it is not full; s moves past it, so an empty
                    // line only advances y.
                    this.measuredWidth = Math.max(this.measuredWidth, x + ww);
                    if (isLastLine) {
                        break;
                    }
                    y += leading + lineHeight;
                    lineStart = lines.size();
                    ++lineCount;
                    if (lineCount >= linesLimit) {
                        isLastLine = true;
                    }

                    s = i + 1;
                    if (s == nchars) {
                        ch = 0;
                    } else {
                        ch = buffer[s];
                    }

                    x = 0;
                    lastLine = null;
                    isFirstWord = true;
                    wordCount = 0;
                }
            }
        }

        if (textLog.enabled)
            textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"",
                    measuredWidth, measuredHeight, maxLines, lineCount,
                    this.measuredWidth, lines.size(),
                    Utils.ellipsize(getText().toString(), 65));
    }

    /**
     * Times measureContent only when measureLog is enabled, adding to measureCount and
     * measureNanos.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureLog.enabled) {
            measureCount++;
            long t0 = System.nanoTime();
            measureContent(widthMeasureSpec, heightMeasureSpec);
            long t1 = System.nanoTime();
            measureNanos += t1 - t0;
        } else {
            measureContent(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Works out the size from the specs: fixedLines can make the height exact, two exact
     * dimensions skip layout, and otherwise formatText runs and the size comes from its widest
     * line and its line count.
     */
    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Uses lineHeight and leading from the latest formatText. With lineHeight 20, leading 5
        // and 3 fixed lines the height is 20 + 2 * 25 = 70 plus padding; AT_MOST first lowers the
        // count to what fits.
        if (fixedLines > 0) {
            if (heightMode == MeasureSpec.AT_MOST) {
                int lc = Math.min(fixedLines, (int) ((height - lineHeight) / (lineHeight + leading)) + 1);
                height = (int) Math.ceil(lineHeight + (lc - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
                heightMode = MeasureSpec.EXACTLY;
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = (int) Math.ceil(lineHeight + (fixedLines - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
                heightMode = MeasureSpec.EXACTLY;
            }
        }
        // With both sizes given there is no layout here; onDraw formats for the actual size.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(width, height);
            return;
        }

        // An unspecified dimension is treated as unlimited for formatText.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = Integer.MAX_VALUE;
        }

        // Lay out again only if the available size changed or the content needs it
        if (height != cachedHeight || (width != cachedWidth && width != (int) Math.ceil(measuredWidth) + getPaddingLeft() + getPaddingRight()) || needsLayout) {
            // A width equal to the width this view reported from its last layout does not count as
            // a change, so a parent measuring again at that width reuses the lines.
            formatText(width, height);
            needsLayout = false;
        }

        if (widthMode != MeasureSpec.EXACTLY) {
            // The wrap-content width rounds the widest line up, so 123.4 gives 124 plus padding.
            width = (int) Math.ceil(measuredWidth) + getPaddingLeft() + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            // The height covers lineCount lines: the first takes lineHeight and each later one
            // lineHeight + leading.
            height = (int) Math.ceil(lineHeight + (lineCount - 1) * (lineHeight + leading)) + getPaddingTop() + getPaddingBottom();
        }

        // Clamped at zero, since with a lineCount of 0 the height formula gives -leading plus
        // padding.
        setMeasuredDimension(Math.max(0, width), Math.max(0, height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Debug overlay: translucent fills for the view and the padded area, blue diagonals, and
        // the block region.
        if (textLog.enabled) {
            Paint p = new Paint();
            p.setColor(0x25e04020);
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
            p.setColor(0x25f05040);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), p);
            p.setColor(Color.BLUE);
            canvas.drawLine(0, 0, getWidth(), getHeight(), p);
            canvas.drawLine(0, getHeight(), getWidth(), 0, p);

            if (exclusionWidth > 0 || exclusionHeight > 0) {
                p.setColor(0xff8833ee);
                canvas.drawRect(exclusionWidth, 0, getWidth(), exclusionHeight, p);
            }
        }

        // Formats for the laid-out size; this returns at once when measure already produced lines
        // for that size.
        formatText(getWidth(), getHeight());

        paint.setColor(textColor);

        if (rtl) {
            // RTL pieces place themselves from the full view width, so shifting left by the right
            // padding keeps them inside it.
            canvas.translate(-getPaddingRight(), getPaddingTop());
        } else {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }

        if (lineSpacingMultiplier != 1.0f) {
            // Centers the glyphs in the extra space a multiplier adds: a textHeight of 20 at 1.5
            // gives a lineHeight of 30 and a 5 px shift down.
            canvas.translate(0.0f, (lineHeight - textHeight) / 2.0f);
        }
        for (TextLine line : lines) {
            line.draw(canvas);
        }
    }

    /**
     * Logs each piece that extends past maxWidth, starts left of zero, or has a width different
     * from the paint's measurement of its string.
     */
    private void validateLines(int maxWidth) {
        if (lines != null) {
            for (TextLine line : lines) {
                if ((line.x + line.width) > maxWidth) {
                    Log.main.warning("invalid line width: %f > %f, %s", line.x + line.width, maxWidth, line);
                }
                if (line.x < 0) {
                    Log.main.warning("invalid x position: %s", line);
                }
                if (line.width != paint.measureText(line.getString())) {
                    Log.main.warning("invalid string width: %f != %f, %s", line.width, paint.measureText(line.getString()), line);
                }
            }
            StringBuilder str = new StringBuilder();
            for (TextLine line : lines) {
                if (str.length() > 0) {
                    str.append("|");
                }
                str.append(line.toString());
            }
        }
    }

    // In RTL mode the characters are measured directly, otherwise the summed width is used
    private float measureChars(char[] c, int s, int n, float cw) {
        // The cast truncates the RTL width to whole pixels.
        if (rtl) {
            return (int) paint.measureText(c, s, n);
        }
        return cw;
    }

    /**
     * Only the flag changes; lines already built keep their positions until the next layout, while
     * drawing reads rtl directly.
     */
    public void setRtlAlignment(boolean rtl) {
        this.rtl = rtl;

        // RTL text is never justified
        if (this.rtl) {
            justify = false;
        }
    }

    /**
     * lineHeight picks up the new value on the next full formatText, while onDraw's vertical
     * centering reads it at once.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }

    /**
     * Returns the input unchanged.
     */
    @Override
    public final boolean onActiveChanged(boolean valid) {
        return valid;
    }
}
