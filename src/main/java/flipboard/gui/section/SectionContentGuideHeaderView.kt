/*
 * Builds a content-guide header with an options button at the top end and, stacked down the start
 * side, an optional avatar, a title, an author row and a description. Each constructor inflates
 * the same layout, looks up the children and routes option clicks to the replaceable
 * onOptionsClick. Callers fill it through the setters, and the custom onMeasure and onLayout place
 * the children in that fixed order, reserving the options button's width beside the top three.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.model.Image
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

class SectionContentGuideHeaderView : MarginViewGroup {
    private val optionsView: View
    private val sectionAvatarView: ImageView
    private val titleView: TextView
    private val authorRowView: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView
    /**
     * Holds the type last passed to setAvatar, and SMALL_INLINE until then.
     */
    private var avatarDisplayType: AvatarDisplayType

    /**
     * Called with the options view on each click. It defaults to a no-op, so a click before a
     * caller assigns one does nothing.
     */
    var onOptionsClick: (View) -> Unit

    /**
     * Inflating with this view as root attaches the layout's children here, which is why the
     * findViewById lookups that follow work. Padding is spacing_8 on top and bottom only, and the
     * other two constructors repeat these steps exactly.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val spacing8 = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, spacing8, 0, spacing8)
        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRowView = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        onOptionsClick = {}
        // The lambda reads onOptionsClick at click time, so assigning a new callback later takes
        // effect without registering the listener again.
        optionsView.setOnClickListener { onOptionsClick(optionsView) }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val spacing8 = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, spacing8, 0, spacing8)
        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRowView = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        onOptionsClick = {}
        optionsView.setOnClickListener { onOptionsClick(optionsView) }
    }

    constructor(context: Context, attrs: AttributeSet, defAttrAction: Int) : super(context, attrs, defAttrAction) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val spacing8 = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, spacing8, 0, spacing8)
        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRowView = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        onOptionsClick = {}
        optionsView.setOnClickListener { onOptionsClick(optionsView) }
    }

    fun setTitle(text: CharSequence?) {
        titleView.text = text
    }

    /**
     * Switches between VISIBLE and GONE. The view is still measured and laid out by onMeasure and
     * onLayout either way.
     */
    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Wraps a non-null URL in an Image and passes null through unchanged, so a null URL reaches
     * setAvatar as a null avatar.
     */
    fun setAvatarUrl(displayType: AvatarDisplayType, avatarUrl: String?, authorName: CharSequence?) {
        setAvatar(displayType, if (avatarUrl != null) Image(avatarUrl) else null, authorName)
    }

    /**
     * Picks the avatar slot. HIDDEN hides both slots and loads nothing. SMALL_INLINE shows the
     * author row, with authorName beside the small avatar. Any other type, which here can only be
     * LARGE_TOP, shows the large section avatar and ignores authorName.
     */
    fun setAvatar(displayType: AvatarDisplayType, avatar: Image? = null, authorName: CharSequence? = null) {
        avatarDisplayType = displayType
        val avatarView: ImageView
        if (displayType == AvatarDisplayType.HIDDEN) {
            sectionAvatarView.visibility = View.GONE
            authorRowView.visibility = View.GONE
        } else {
            if (displayType == AvatarDisplayType.SMALL_INLINE) {
                sectionAvatarView.visibility = View.GONE
                authorRowView.visibility = View.VISIBLE
                ViewUtils.setText(authorNameView, authorName)
                avatarView = authorAvatarView
            } else {
                sectionAvatarView.visibility = View.VISIBLE
                authorRowView.visibility = View.GONE
                avatarView = sectionAvatarView
            }
            // The default avatar drawable is the placeholder for the load into whichever view was
            // chosen above. The slot that was hidden keeps whatever it showed before.
            ImageManager.with(context)
                    .placeholder(R.drawable.avatar_default)
                    .withImage(avatar)
                    .into(avatarView)
        }
    }

    fun setDescription(description: CharSequence?) {
        ViewUtils.setText(descriptionView, description);
    }

    /**
     * Builds one column: the padding plus the heights of the avatar, title, author row and
     * description, each measured with heightUsed 0. The options height is not added because the
     * button shares the top rows. For example, 8 px padding on each side, a 40 px title, a 20 px
     * author row, a 60 px description and an avatar reporting 0 give 8+8+40+20+60 = 136. The width
     * is always the incoming spec size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidthMeasureSpec = widthMeasureSpec;
        val maxHeightMeasureSpec = heightMeasureSpec;
        var usedHeight = paddingTop + paddingBottom

        measureWithMargins(optionsView, maxWidthMeasureSpec, maxHeightMeasureSpec, 0)
        // The options button's width is kept free beside the avatar, title and author row
        val widthAfterOptions = getWidthWithMargins(optionsView)

        // widthUsed is the options width, so with a 400 px spec and a 48 px button, margins
        // included, these three children get at most 352 px.
        measureChildWithMargins(sectionAvatarView, maxWidthMeasureSpec, widthAfterOptions, maxHeightMeasureSpec, 0)
        usedHeight += getHeightWithMargins(sectionAvatarView)

        measureChildWithMargins(titleView, maxWidthMeasureSpec, widthAfterOptions, maxHeightMeasureSpec, 0)
        usedHeight += getHeightWithMargins(titleView)

        measureChildWithMargins(authorRowView, maxWidthMeasureSpec, widthAfterOptions, maxHeightMeasureSpec, 0)
        usedHeight += getHeightWithMargins(authorRowView)

        // The description sits below the options button, so it is measured against the full width
        // with nothing reserved.
        measureWithMargins(descriptionView, maxWidthMeasureSpec, maxHeightMeasureSpec, 0)
        usedHeight += getHeightWithMargins(descriptionView)

        val width = View.MeasureSpec.getSize(widthMeasureSpec);
        val height = usedHeight;
        setMeasuredDimension(width, height);
    }

    /**
     * Works in parent-relative coordinates, so the end edge is the width r - l minus the right
     * padding. Each layoutVerticalTop call returns the height its child takes, and that height
     * advances currentTop.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var currentTop = paddingTop
        val currentStart = paddingLeft
        val currentEnd = r - l - paddingRight

        // Its returned height is dropped, so the avatar starts at the same top, with the button at
        // the end edge beside it.
        layoutVerticalTop(optionsView, currentTop, currentStart, currentEnd, Gravity.END)

        var layoutHeight = layoutVerticalTop(sectionAvatarView, currentTop, currentStart, currentEnd, Gravity.START)
        currentTop += layoutHeight

        layoutHeight = layoutVerticalTop(titleView, currentTop, currentStart, currentEnd, Gravity.START)
        currentTop += layoutHeight

        layoutHeight = layoutVerticalTop(authorRowView, currentTop, currentStart, currentEnd, Gravity.START)
        currentTop += layoutHeight

        layoutVerticalTop(descriptionView, currentTop, currentStart, currentEnd, Gravity.START)
    }

    enum class AvatarDisplayType {
        HIDDEN, SMALL_INLINE, LARGE_TOP
    }
}
