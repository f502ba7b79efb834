/*
 * Draws a button made of an optional icon and a label, inflated from a layout, and can swap both
 * for a centered loading indicator and text. Styled attributes are read once when the view is
 * built. Whenever the drawable or tint changes, updateBackground wraps the stored background
 * drawable with an optional tint and a touch-feedback layer. Measurement and layout are done by
 * hand: the icon sits at the start edge, and the label is either centered across the whole button
 * or placed right after the icon, with the pair centered together.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ViewUtils

class IconButton : MarginViewGroup {
    private val iconImageView: ImageView by findView(this, R.id.icon_button_icon)
    private val textView: TextView by findView(this, R.id.icon_button_text)
    private val loadingViewGroup: View by findView(this, R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar by findView(this, R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView by findView(this, R.id.icon_button_loading_text)

    /**
     * Pressed-state color for the feedback layer; the resource value is the default, and the
     * touchFeedbackColor attribute can replace it.
     */
    private var touchFeedbackColor = ViewUtils.getColor(context, R.color.rich_item_white_pressed_color)
    /**
     * The drawable as the caller set it, before tint and feedback are added; getBackground returns
     * this, not the installed wrapper.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * 0 equals Color.TRANSPARENT, which updateBackground treats as no tint.
     */
    private var backgroundTintColor: Int = 0
    private var centerIconAndTextTogether: Boolean = false

    /**
     * Every constructor inflates the layout before applyAttributes, because the attribute code
     * writes into the inflated children.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ViewUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ViewUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ViewUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)
        try {
            // Each fallback is the current value, so an attribute missing from the XML keeps the
            // field's default.
            backgroundTintColor = typedAttrs.getColor(R.styleable.IconButton_backgroundTint, backgroundTintColor)
            touchFeedbackColor = typedAttrs.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
            centerIconAndTextTogether = typedAttrs.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
            textView.isAllCaps = typedAttrs.getBoolean(R.styleable.IconButton_android_textAllCaps, false)
            setIcon(typedAttrs.getDrawable(R.styleable.IconButton_android_src))
            textView.text = typedAttrs.getString(R.styleable.IconButton_android_text)
            // Skipped in layout previews; fontweight falls back to normal when the attribute is
            // absent.
            if (!isInEditMode) {
                textView.typeface = FlipboardManager.instance.getTypeface(typedAttrs.getString(R.styleable.IconButton_fontweight) ?: "normal")
            }
            // Always called, with the label's current color as fallback, so the loading text and
            // indicator end up in the label color.
            setTextColor(typedAttrs.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))

            val textSize: Float = typedAttrs.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // The indicator becomes a square as wide as the text size in pixels; a 28 px text size
            // gives a 28 x 28 indicator.
            loadingIndicatorView.layoutParams.width = textSize.toInt()
            loadingIndicatorView.layoutParams.height = textSize.toInt()
        } finally {
            // The TypedArray is released even if a lookup throws; updateBackground runs only after
            // it.
            typedAttrs.recycle()
        }
        updateBackground()
    }

    private fun updateBackground() {
        // No drawable means no background at all, with neither tint nor feedback.
        if (backgroundDrawable == null) {
            // Calls super directly, because the override below would store the wrapped drawable as
            // backgroundDrawable and wrap it again.
            super.setBackground(null)
            return
        }

        var background = backgroundDrawable

        if (backgroundTintColor != Color.TRANSPARENT) {
            background = ColorUtil.tint(background!!, backgroundTintColor)
        }
        // The feedback layer always goes on top of the drawable, whether or not it was tinted.
        background = ColorUtil.addTouchFeedback(background!!, touchFeedbackColor)

        if (Build.VERSION.SDK_INT < 21) {
            /* On API < 21, keep the current padding across setBackground() */
            val paddingLeft = paddingLeft
            val paddingTop = paddingTop
            val paddingRight = paddingRight
            val paddingBottom = paddingBottom
            super.setBackground(background)
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        } else {
            super.setBackground(background)
        }
    }

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTintColor != color) {
            backgroundTintColor = color
            updateBackground()
        }
    }

    override fun setBackground(background: Drawable?) {
        // Setting an equal drawable again does nothing, so the wrapper is not rebuilt.
        if (backgroundDrawable != background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    fun setCenterIconAndTextTogether(value: Boolean) {
        if (centerIconAndTextTogether != value) {
            centerIconAndTextTogether = value
            requestLayout()
        }
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // A null drawable hides the icon view with GONE.
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        // The indicator is tinted with the same color as the text.
        loadingIndicatorView.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun showLoading(text: CharSequence?) {
        // Clicks are off while loading; hideLoading turns them back on unconditionally.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        ViewUtils.setText(loadingTextView, text)
    }

    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        // The icon comes back only if it still has a drawable, matching setIcon.
        iconImageView.visibility = if (iconImageView.drawable == null) View.GONE else View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    /** True between showLoading and hideLoading. */
    val isLoading: Boolean
        get() = loadingViewGroup.visibility == View.VISIBLE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(iconImageView, widthMeasureSpec, heightMeasureSpec)
        // Despite its name, this is a width in pixels, not a measure spec: the horizontal space
        // reserved for the icon, passed to measureChildWithMargins as width already used.
        var textViewWidthMeasureSpec = iconImageView.widthWithMargins
        if (!centerIconAndTextTogether) {
            // Doubled when the label is centered over the whole button, reserving an icon-sized
            // strip on each side so the label cannot overlap the icon; a 32 px icon reserves 64
            // px.
            textViewWidthMeasureSpec *= 2
        }
        measureChildWithMargins(textView, widthMeasureSpec, textViewWidthMeasureSpec, heightMeasureSpec, 0)
        measureChildView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        val loading = loadingViewGroup.visibility == View.VISIBLE
        // While loading, only the loading group counts. Otherwise the width is the reserved width
        // plus the label width plus padding, e.g. 64 + 100 + 16 = 180.
        val desiredWidth = (if (loading) loadingViewGroup.widthWithMargins else textViewWidthMeasureSpec + textView.widthWithMargins) + paddingLeft + paddingRight
        // Height is the taller of icon and label plus vertical padding, or the loading group's
        // height while loading.
        val desiredHeight = (if (loading) loadingViewGroup.heightWithMargins else Math.max(iconImageView.heightWithMargins, textView.heightWithMargins)) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val contentTop = paddingTop
        val contentBottom = bottom - top - paddingBottom

        if (centerIconAndTextTogether) {
            // Splits the free space evenly on both sides of icon and label; content 200 px wide
            // with a 32 px icon and a 100 px label gives 34 on each side.
            val horizontalPadding = (contentRight - contentLeft - (iconImageView.widthWithMargins + textView.widthWithMargins)) / 2
            var x = contentLeft + horizontalPadding
            // The return value advances x, so the label starts where the icon ends.
            x += iconImageView.layoutHorizontalStart(x, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            textView.layoutHorizontalStart(x, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
        } else {
            iconImageView.layoutHorizontalStart(contentLeft, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            // The label is centered on the full content width; the space reserved in onMeasure
            // keeps it clear of the icon.
            textView.layoutCenter(contentLeft, contentTop, contentRight, contentBottom)
        }
        // The loading group is laid out centered in both modes, even while hidden.
        loadingViewGroup.layoutCenter(contentLeft, contentTop, contentRight, contentBottom)
    }
}
