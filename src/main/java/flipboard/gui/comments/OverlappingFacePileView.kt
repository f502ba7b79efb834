package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionCoverHelper
import flipboard.toolbox.LazyProperty

/**
 * Used to display a face pile, maintaining a constant spacing between
 * each of the avatars.
 *
 * Each avatar overlaps its predecessor by [avatarOverlap] pixels
 * (items[0] will be leftmost and items[1] will overlap items[0]).
 */
class OverlappingFacePileView : MarginViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object

    class FacePileItem(val displayName: String, val avatarUrl: String?)

    private val facePileViews = ArrayList<FLMediaView>()
    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

    var avatarSize: Int by LazyProperty { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }
    private var avatarOverlap: Int by LazyProperty { resources.getDimensionPixelSize(R.dimen.facepile_avatar_overlap) }

    /**
     * Distance between the left edges of neighbouring avatars. For example, size 40 with overlap
     * 10 gives 30.
     */
    private val avatarSpacing: Int get() = avatarSize-avatarOverlap

    var facePileBorderColor = Color.WHITE
    var facePileList: List<FacePileItem> = emptyList()
        set(value) {
            field = value

            // At most 20 avatar views are ever created
            val itemsToShow = facePileList.size.coerceAtMost(20)

            // Make sure we have a view for each face pile list item (up to the max)
            val newViews = itemsToShow - facePileViews.size
            // Views are only ever added and never removed. A shorter list hides the surplus views,
            // and a negative count gives an empty range.
            for (j in 0.until(newViews)) {
                val v = FLMediaView(context)
                v.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                facePileViews.add(v)
                addView(v)
            }

            for ((i, v) in facePileViews.withIndex()) {
                if (i < itemsToShow) {
                    v.visibility = View.VISIBLE
                    val item = value[i]
                    // The border colour is read at this point. Changing facePileBorderColor later
                    // has no effect until the list is set again.
                    SectionCoverHelper.loadAvatar(context, item.displayName, item.avatarUrl, v, avatarSize, borderThicknessPx, facePileBorderColor)
                } else {
                    v.visibility = View.GONE
                }
            }

            // Additional views might be hidden (based on our current measurement),
            // so re-measure now
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val borderWidth = (View.MeasureSpec.getSize(widthMeasureSpec)-paddingLeft-paddingRight).coerceAtLeast(0)
        // The first avatar takes a full avatarSize and each later one takes avatarSpacing. For
        // example, width 100, size 40 and overlap 10 give (100-10)/30 = 3 avatars.
        val avatarLimit = (borderWidth-avatarOverlap) / avatarSpacing
        for ((i, v) in facePileViews.withIndex())  {
            // Views beyond the limit or beyond the current list are hidden; the rest are shown
            // again on each measure.
            v.visibility = if (i < avatarLimit && i < facePileList.size) View.VISIBLE else View.GONE

            if (v.visibility != View.GONE) {
                measureChildView(v, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val avatarCount = facePileViews.count { it.visibility != View.GONE }
        // For example, 3 avatars of size 40 with overlap 10 need 40+30*2 = 100 px.
        val contentWidth: Int = (avatarSize+(avatarSize-avatarOverlap)*(avatarCount-1))

        val width = contentWidth+paddingLeft+paddingRight
        val height = avatarSize+paddingTop+paddingBottom
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var avatarX = paddingLeft
        val avatarTop = paddingTop
        val avatarBottom = b-t-paddingBottom

        for (v in facePileViews) {
            if (v.visibility != View.GONE) {
                // Each avatar starts avatarSpacing after the previous one, so it overlaps it by
                // avatarOverlap. Later children are drawn on top.
                layoutHorizontalStart(v, avatarX, avatarTop, avatarBottom, Gravity.CENTER)
                avatarX += avatarSpacing
            }
        }
    }
}
