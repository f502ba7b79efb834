/*
 * Base for view groups whose children carry MarginLayoutParams, with companion helpers that
 * subclasses call from onMeasure and onLayout. Measuring subtracts a child's margins from the
 * parent spec. Each layout helper then places one measured child against an edge or cursor and
 * returns the space used including margins, so the caller can advance the cursor child by child.
 * Null or GONE children are skipped and count as zero. Layout reads measuredWidth and
 * measuredHeight, so a child must be measured before it is placed. The layout-params overrides
 * keep every child's params a MarginLayoutParams, which all helpers cast to.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams

/**
 * Base ViewGroup implementation utilizing ViewGroup.MarginLayoutParams.
 * <p/>
 * Provides various utility methods to simplify measurement and layout and
 * adds support for margins on child views.
 */
abstract class MarginViewGroup : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    companion object {
        // These three forward to the edge helpers below under Java-visible static names; the top
        // and bottom forms pass left and right as the horizontal bounds.
        @JvmStatic
        fun layoutChildStart(
                view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            return layoutHorizontalStart(view, left, top, bottom, gravity)
        }

        @JvmStatic
        fun layoutChildTop(
                view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            return layoutVerticalTop(view, top, left, right, gravity)
        }

        @JvmStatic
        fun layoutChildBottom(
                view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            return layoutVerticalBottom(view, bottom, left, right, gravity)
        }

        // The helpers below are the forms subclasses call: measuring and laying out one child
        // given as argument or as receiver, and its size including margins.

        @JvmStatic
        fun measureChildView(view: View?, widthSpec: Int, heightSpec: Int) {
            measureWithMargins(view, widthSpec, heightSpec, 0)
        }

        fun measureView(view: View?, widthSpec: Int, heightSpec: Int) {
            measureWithMargins(view, widthSpec, heightSpec, 0)
        }

        fun layoutInContainerTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int =
                layoutVerticalTop(view, top, left, right, gravity)

        fun layoutInContainerBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
                layoutVerticalBottom(view, bottom, left, right, gravity)

        fun layoutInContainerCenter(view: View?, l: Int, t: Int, r: Int, b: Int) {
            layoutCenter(view, l, t, r, b)
        }

        // As a getter this would compile to getHeightWithMargins(View), the same JVM signature as
        // the helper function below, so it is renamed; widthWithMargins is renamed for the same
        // reason.
        val View.heightWithMargins: Int
            @JvmName("heightWithMarginsOf") get() = getHeightWithMargins(this)

        fun View.heightWithMargins(): Int = getHeightWithMargins(this)

        val View.widthWithMargins: Int
            @JvmName("widthWithMarginsOf") get() = getWidthWithMargins(this)

        // Each extension here compiles with its receiver as first parameter, matching the JVM
        // signature of the companion function it calls, so JvmName renames it; Kotlin callers
        // still use the plain name.
        @JvmName("measureViewWithMargins")
        fun View.measureWithMargins(widthSpec: Int, heightSpec: Int, heightUsed: Int = 0) {
            measureWithMargins(this, widthSpec, heightSpec, heightUsed)
        }

        @JvmName("layoutViewVerticalTop")
        fun View.layoutVerticalTop(top: Int, left: Int, right: Int, gravity: Int): Int =
                layoutVerticalTop(this, top, left, right, gravity)

        @JvmName("layoutViewVerticalBottom")
        fun View.layoutVerticalBottom(bottom: Int, left: Int, right: Int, gravity: Int): Int =
                layoutVerticalBottom(this, bottom, left, right, gravity)

        @JvmName("layoutViewHorizontalStart")
        fun View.layoutHorizontalStart(start: Int, top: Int, bottom: Int, gravity: Int): Int =
                layoutHorizontalStart(this, start, top, bottom, gravity)

        @JvmName("layoutViewHorizontalEnd")
        fun View.layoutHorizontalEnd(end: Int, top: Int, bottom: Int, gravity: Int): Int =
                layoutHorizontalEnd(this, end, top, bottom, gravity)

        @JvmName("layoutViewCenter")
        fun View.layoutCenter(l: Int, t: Int, r: Int, b: Int) {
            layoutCenter(this, l, t, r, b)
        }

        // Only margins are subtracted from width, while height also loses heightUsed. With
        // heightSpec EXACTLY 500, top and bottom margins 10, heightUsed 100 and lp.height
        // MATCH_PARENT, the child is measured EXACTLY 380. The params must be MarginLayoutParams
        // or the cast throws.
        @JvmStatic
        @JvmOverloads
        fun measureWithMargins(
                view: View?, widthSpec: Int, heightSpec: Int, heightUsed: Int = 0) {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams

                view.measure(
                        ViewGroup.getChildMeasureSpec(widthSpec,
                                lp.leftMargin + lp.rightMargin + 0, lp.width),
                        ViewGroup.getChildMeasureSpec(heightSpec, lp.topMargin
                                + lp.bottomMargin + heightUsed, lp.height))
            }
        }

        // Returns 0 for null or GONE views so callers can sum sizes without checks; the result
        // uses the last measured width.
        fun getWidthWithMargins(view: View?): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                return lp.leftMargin + view.measuredWidth + lp.rightMargin
            }
            return 0
        }

        fun getHeightWithMargins(view: View?): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                return lp.topMargin + view.measuredHeight + lp.bottomMargin
            }
            return 0
        }

        // Centres the measured child in l..r and t..b, then shifts it by its left and top margins
        // only. With l 0, r 100, width 40 and leftMargin 10, left is 10 + 30 = 40 and right is 80.
        fun layoutCenter(view: View?, l: Int, t: Int, r: Int, b: Int) {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                val childWidth = view.measuredWidth
                val childHeight = view.measuredHeight

                val left = lp.leftMargin + l + (r - l - childWidth) / 2
                val top = lp.topMargin + t + (b - t - childHeight) / 2
                val right = left + childWidth
                val bottom = top + childHeight

                view.layout(left, top, right, bottom)
            }
        }

        // With reverse, the child is placed with l as its end edge and the used width comes back
        // negative, so adding the result moves a cursor leftward. Cursor 300, width 50 and margins
        // 5 and 5 give -60 and a next cursor of 240.
        fun layoutHorizontal(
                view: View?, l: Int, t: Int, b: Int, gravity: Int, reverse: Boolean): Int {
            return if (reverse) {
                -layoutHorizontalEnd(view, l, t, b, gravity)
            } else {
                layoutHorizontalStart(view, l, t, b, gravity)
            }
        }

        fun layoutVertical(view: View?, t: Int, b: Int, reverse: Boolean): Int {
            return if (reverse) {
                layoutHorizontalStart(view, t, 0, b, Gravity.CENTER_VERTICAL)
            } else {
                -layoutHorizontalEnd(view, t, 0, b, Gravity.CENTER_VERTICAL)
            }
        }

        // Applies leftMargin on the start side whatever the layout direction. Start 20, leftMargin
        // 8, width 100 and rightMargin 4 place the child at 28..128 and return 112, so the next
        // child starts at 132.
        fun layoutHorizontalStart(
                view: View?, start: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                val childWidth = view.measuredWidth
                val childHeight = view.measuredHeight

                val childTop = getVerticalOffset(lp, childHeight, top, bottom, gravity)
                val childStart = start + lp.leftMargin
                val childEnd = childStart + childWidth
                val childBottom = childTop + childHeight

                view.layout(childStart, childTop, childEnd, childBottom)

                return lp.leftMargin + childWidth + lp.rightMargin
            }
            return 0
        }

        // Mirror of layoutHorizontalStart: the child's right edge sits rightMargin before end, and
        // the same total width is returned, positive.
        fun layoutHorizontalEnd(
                view: View?, end: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                val childWidth = view.measuredWidth
                val childHeight = view.measuredHeight

                val childTop = getVerticalOffset(lp, childHeight, top, bottom, gravity)
                val childEnd = end - lp.rightMargin
                val childStart = childEnd - childWidth
                val childBottom = childTop + childHeight

                view.layout(childStart, childTop, childEnd, childBottom)

                return lp.leftMargin + childWidth + lp.rightMargin
            }
            return 0
        }

        // TOP and BOTTOM pin to the bound inside the margin; any other vertical gravity, none
        // included, centres the margin box. With top 0, bottom 100, height 40, topMargin 10 and
        // bottomMargin 0, the offset is (100 - 10 - 40) / 2 = 25 and the child top is 35.
        private fun getVerticalOffset(layoutParams: MarginLayoutParams, childHeight: Int, top: Int,
                                      bottom: Int, gravity: Int): Int {
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> top + layoutParams.topMargin
                Gravity.BOTTOM -> bottom - layoutParams.bottomMargin - childHeight
                else -> {
                    val childTopOffset = (bottom - top - layoutParams.topMargin
                            - childHeight - layoutParams.bottomMargin) / 2
                    top + childTopOffset + layoutParams.topMargin
                }
            }
        }

        // start is the vertical cursor, while top and bottom here are the horizontal bounds, used
        // as left and right for gravity. The child is placed topMargin below start and the used
        // height is returned.
        fun layoutVerticalTop(
                view: View?, start: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                val childWidth = view.measuredWidth
                val childHeight = view.measuredHeight

                val childLeft = getHorizontalOffset(view, lp, childWidth, top, bottom, gravity)
                val childStart = start + lp.topMargin
                val childRight = childLeft + childWidth
                val childEnd = childStart + childHeight

                view.layout(childLeft, childStart, childRight, childEnd)

                return lp.topMargin + childHeight + lp.bottomMargin
            }
            return 0
        }

        // end is the bottom cursor: the child's bottom sits bottomMargin above it, top and bottom
        // are again horizontal bounds, and the used height is returned positive.
        fun layoutVerticalBottom(
                view: View?, end: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as MarginLayoutParams
                val childWidth = view.measuredWidth
                val childHeight = view.measuredHeight

                val childLeft = getHorizontalOffset(view, lp, childWidth, top, bottom, gravity)
                val childRight = childLeft + childWidth
                val childEnd = end - lp.bottomMargin
                val childStart = childEnd - childHeight

                view.layout(childLeft, childStart, childRight, childEnd)

                return lp.topMargin + childHeight + lp.bottomMargin
            }
            return 0
        }

        // Resolves START and END to LEFT or RIGHT from the view's layout direction. LEFT pins
        // inside start, RIGHT pins inside end, and any other value centres the margin box between
        // them.
        @SuppressLint("RtlHardcoded")
        private fun getHorizontalOffset(
                view: View, lp: MarginLayoutParams, childWidth: Int, start: Int, end: Int,
                gravity: Int): Int {
            val layoutDirection = view.layoutDirection
            val horizontalGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection)
            return when (horizontalGravity) {
                Gravity.LEFT -> start + lp.leftMargin
                Gravity.RIGHT -> end - lp.rightMargin - childWidth
                else -> {
                    val childLeftOffset = (end - start - lp.leftMargin - childWidth
                            - lp.rightMargin) / 2
                    start + childLeftOffset + lp.leftMargin
                }
            }
        }
    }

    /**
     * Params failing this are converted through generateLayoutParams(p) when a child is added,
     * which keeps the MarginLayoutParams casts in the helpers valid.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    protected override  fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return MarginLayoutParams(p)
    }

    /**
     * Children added without params fill the group in both directions.
     */
    public override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT)
    }

    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int,
                                widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        // Skipping null and GONE children leaves their old measurement untouched.
        if (child == null || child.visibility == View.GONE) {
            return
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed)
    }

    /**
     * Shorthand for when no width or height has been used by other children.
     */
    protected fun measureChildWithMargins(
            child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }
}
