/*
 * A horizontal strip of page titles that follows a ViewPager: as the pager swipes, the strip
 * scrolls, an underline stretches between titles and the title colours blend. A separate scroll
 * fraction shrinks and shifts the strip. setPager must run before setElements, because setElements
 * reads the pager's current item. setElements builds one text or image item per element, reusing
 * earlier text items. Pager scroll callbacks reach updateIndicator through PageChangeListener, and
 * tapping a title sets the pager's current item. onLayout re-applies the last stored indicator and
 * scroll values, since child positions and widths are only right after layout.
 */
package flipboard.gui.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.getDimension
import flipboard.model.Image
import flipboard.service.AppContextHolder
import flipboard.service.ConfigStore
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.RecycleBin
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.util.ContextUtil
import flipboard.util.ImageManager
import flipboard.util.TextUtil

class SlidingTitleLayout : FrameLayout {

    /**
     * Created once in init, so setPager can remove this same instance from a previous pager.
     */
    private val pageListener: PageChangeListener
    private val titleClickListener: View.OnClickListener

    private lateinit var viewPager: ViewPager

    /**
     * Image items are sized from this height: a width of imageHeight times the image's aspect
     * ratio, so a height of 100 and a ratio of 1.5 give 150.
     */
    private val imageHeight: Int by getDimension(R.dimen.home_carousel_sliding_image_height)

    private val scrollView: View
    private val container: ViewGroup
    private val underline: View

    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_space_more)
    /**
     * Left inset of the first item and start margin of the underline. It is subtracted from a
     * child's left edge when scrolling, so the selected title lines up with this inset.
     */
    private val scrollingBorder = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    /**
     * Set in onLayout from the second-to-last child's width plus spacing; applyScroll slides the
     * underline left by a fraction of it.
     */
    private var underlineTravel = 0f

    /**
     * These five values are stored by updateIndicator and applyScroll so that onLayout can
     * re-apply them once children have real positions.
     */
    private var currentPosition = 0
    private var positionOffset = 0.0f
    private var scrollFraction = 0.0f
    private var minScale = 0.0f
    private var maxTranslation = 0.0f


    /**
     * Holds text items keyed by their class between setElements calls; image items are never put
     * back.
     */
    private val recycledViews = RecycleBin<Class<*>>(1, 10)

    /**
     * Kept in the same order as the container's children, so an index in one matches the other.
     */
    private val items = mutableListOf<SlidingItem>()


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        pageListener = PageChangeListener()
        titleClickListener = TitleClickListener()

        val slidingTitleStrip = LayoutInflater.from(getContext()).inflate(R.layout.sliding_title_strip, this, true)
        scrollView = slidingTitleStrip.findViewById<View>(R.id.sliding_title_strip_scroll_view)
        container = slidingTitleStrip.findViewById<ViewGroup>(R.id.sliding_title_strip_container)
        val underline = slidingTitleStrip.findViewById<View>(R.id.sliding_title_strip_underline)

        val drawableId: Int
        // The stored preference wins; the config value is only the default when the preference is
        // unset.
        if (AppContextHolder.sharedPreferences.getBoolean("pref_key_enable_rainbow_underline_in_home", ConfigStore.config.EnableRainbowUnderlineInHome)) {
            drawableId = R.drawable.rainbow_underline
        } else {
            drawableId = R.color.brand_red
        }
        underline.setBackgroundResource(drawableId)
        val lp = underline.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = scrollingBorder
        underline.layoutParams = lp
        // With the pivot at the left edge, the scaleX set in updateIndicator stretches the
        // underline rightward from its start margin.
        underline.pivotX = 0f
        this.underline = underline
    }

    /**
     * [setPager] must be called before calling this, since the current item of the pager is read here.
     */
    fun setElements(elements: SlidingElements) {
        // Old text items go to the recycle bin before the list is cleared, so the loop below can
        // reuse them.
        container.removeAllViews()
        for (item in items) {
            if (item is TextItem) {
                recycledViews.add(item.javaClass, item)
            }
        }
        items.clear()
        // Reset until the next layout measures the new children.
        underlineTravel = 0f

        val numElements = elements.getElementCount()
        val lastPosition = numElements - 1

        val currentItem = viewPager.currentItem
        // Example: a 1080 px screen with a 40 px border gives 1040 px.
        val maximumTextWidth = DisplayUtil.getScreenWidth() - scrollingBorder
        for (position in 0..lastPosition) {
            val title = elements.getTitle(position)
            val image = elements.getImage(position)

            val item: SlidingItem
            val textWidth: Int
            // Image items are created fresh each time, unlike text items.
            if (image != null) {
                val imageItem = ImageItem(context, container, titleClickListener)
                ViewUtils.setText(imageItem.titleView, title)
                // The image load is bound to the image view's lifetime; once it loads,
                // ImageLoadedAction copies the bitmap onto the title's background, and errors go
                // to ErrorSubscriber.
                ContextUtil.bindTo(ImageManager.with(imageItem.itemView.context).withImage(image).intoObservable(imageItem.imageView), imageItem.imageView).doOnNext(ImageLoadedAction(imageItem)).subscribe(ErrorSubscriber())

                item = imageItem
                textWidth = (imageHeight * image.aspectRatio()).toInt()
            } else {
                var textItem: TextItem? = recycledViews.remove(TextItem::class.java, TextItem::class.java)
                if (textItem == null) {
                    textItem = TextItem(context, container, titleClickListener)
                }
                textItem.titleView.text = title
                item = textItem
                // An auto-width title that fits within maximumTextWidth takes that whole width; a
                // wider title or a non-auto-width one wraps its content.
                textWidth = if (TextUtil.measureWidth(textItem.titleView, title) <= maximumTextWidth && elements.isAutoWidth(position)) {
                    maximumTextWidth
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            val itemView = item.itemView
            val mlp = itemView.layoutParams as ViewGroup.MarginLayoutParams
            mlp.width = textWidth
            // Only the first item gets the left border, and every item except the last gets
            // itemSpacing on its right.
            mlp.leftMargin = if (position == 0) scrollingBorder else 0
            mlp.rightMargin = if (position == lastPosition) 0 else itemSpacing
            itemView.layoutParams = mlp

            item.setSelectedFraction(if (position == currentItem) 1f else 0f)
            container.addView(item.itemView)
            items.add(item)
        }
        // Assigned last; updateIndicator reads these elements for isAutoWidth and isHidden.
        this.elements = elements
    }

    fun setPager(pager: ViewPager) {
        // Detaching from the old pager keeps a replaced pager from still driving the strip.
        if (this::viewPager.isInitialized) {
            this.viewPager.removeOnPageChangeListener(pageListener)
        }
        pager.addOnPageChangeListener(pageListener)
        this.viewPager = pager
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this::viewPager.isInitialized) {
            updateIndicator(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Takes the second-to-last child; with fewer than two children getChildAt gives null and
        // underlineTravel keeps its value.
        val lastChild = container.getChildAt(container.childCount - 2)
        if (lastChild != null) {
            underlineTravel = (itemSpacing + lastChild.width).toFloat()
        }
        // Re-applies the stored state, because child left edges and widths are only valid after
        // layout.
        updateIndicator(currentPosition, positionOffset)
        applyScroll(scrollFraction, minScale, maxTranslation)
    }

    /**
     * Scrolls the strip and sizes the underline between the title at [position] and the next one,
     * and tints the titles by how far each one is selected.
     */
    private fun updateIndicator(position: Int, positionOffset: Float) {
        currentPosition = position
        this.positionOffset = positionOffset
        val count = container.childCount
        // The position and offset are stored before this check, so a call that finds no children
        // yet still takes effect at the next layout.
        if (count == 0 || position < 0 || position >= count) {
            return
        }
        val currentChild = container.getChildAt(position)
        var start = currentChild.left - scrollingBorder
        var width = currentChild.width.toFloat()

        val nextPosition = position + 1
        if (nextPosition < count) {
            val nextChild = container.getChildAt(nextPosition)
            val nextStart = nextChild.left - scrollingBorder
            // Linear move toward the next title; start 0, nextStart 300 and offset 0.5 give 150.
            start = (start + (nextStart - start.toFloat()) * positionOffset).toInt()

            // The width blends toward the next title's width unless the next one is auto-width;
            // width 200, next 400 and offset 0.25 give 250.
            if (!elements.isAutoWidth(nextPosition)) {
                width += (nextChild.width - width) * positionOffset
            }
        }
        scrollView.scrollTo(start, 0)
        // The underline's measured width is the base, so the scale makes its drawn width equal the
        // blended title width.
        underline.scaleX = width / underline.measuredWidth
        var i = 0
        for (item in items) {
            val fraction: Float
            // Hidden elements always stay unselected. Otherwise the current title gets 1 minus the
            // offset and the next gets the offset, so an offset of 0.3 gives 0.7 and 0.3.
            if (elements.isHidden(i)) {
                fraction = 0f
            } else if (i == position) {
                fraction = 1f - positionOffset
            } else if (i == nextPosition) {
                fraction = positionOffset
            } else {
                fraction = 0f
            }
            item.setSelectedFraction(fraction)
            i++
        }
    }

    /**
     * Shrinks and shifts the strip as it is scrolled up; a fraction of 0 or less leaves it at full size.
     */
    fun applyScroll(scrolledUpFraction: Float, minScale: Float, maxTranslation: Float) {
        this.scrollFraction = scrolledUpFraction
        this.minScale = minScale
        this.maxTranslation = maxTranslation

        // At zero or below the strip stays full size; a negative fraction shifts it right by that
        // share of its width, so -0.5 with a 600 px width moves it 300 px.
        if (scrolledUpFraction <= 0f) {
            scrollView.scaleX = 1f
            scrollView.scaleY = 1f
            scrollView.translationX = -scrolledUpFraction * scrollView.width.toFloat()
            scrollView.visibility = View.VISIBLE
            underline.translationX = 0f
        } else if (0 < scrolledUpFraction && scrolledUpFraction <= 1) {
            val scale = 1 + (minScale - 1) * scrolledUpFraction
            scrollView.pivotX = 0f
            scrollView.scaleX = scale
            scrollView.scaleY = scale
            scrollView.translationX = maxTranslation * scrolledUpFraction
            // The strip is hidden once the fraction is almost 1.
            scrollView.visibility = if (scrolledUpFraction < .999f) View.VISIBLE else View.INVISIBLE
            // The underline slides left by the same fraction of underlineTravel.
            underline.translationX = -scrolledUpFraction * (underlineTravel + 0)
        }
    }

    /**
     * Inflated without attaching to the parent; setElements adds the view to the container itself.
     * All items share one click listener.
     */
    private abstract class SlidingItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, layoutId: Int) {
        val itemView: View = LayoutInflater.from(context).inflate(layoutId, parent, false)

        init {
            itemView.setOnClickListener(onTitleClickListener)
        }

        abstract fun setSelectedFraction(selectedFraction: Float)
    }

    private class TextItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) : SlidingItem(context, parent, onTitleClickListener, R.layout.sliding_title) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.sliding_title_text_view)
        private val selectedColor: Int = ViewUtils.getColor(context, R.color.black)
        private val normalColor: Int = ViewUtils.getColor(context, R.color.gray_light)

        /**
         * Exactly 0 and 1 use the fixed colours, and values in between blend from normalColor
         * toward selectedColor.
         */
        override fun setSelectedFraction(selectedFraction: Float) {
            val color: Int = when {
                selectedFraction == 0f -> normalColor
                selectedFraction == 1f -> selectedColor
                else -> DisplayUtil.blendColor(normalColor, selectedColor, selectedFraction)
            }
            titleView.setTextColor(color)
        }
    }

    private class ImageItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) : SlidingTitleLayout.SlidingItem(context, parent, onTitleClickListener, R.layout.sliding_image) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.sliding_image_text_view)
        val imageView: FLMediaView = itemView.findViewById<FLMediaView>(R.id.sliding_image_image_view)
        private val selectedColor: Int = ViewUtils.getColor(context, R.color.black)
        private val normalColor: Int = ViewUtils.getColor(context, R.color.gray_light)

        init {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        }

        override fun setSelectedFraction(selectedFraction: Float) {
            val color: Int = when {
                selectedFraction == 0f -> normalColor
                selectedFraction == 1f -> selectedColor
                else -> DisplayUtil.blendColor(normalColor, selectedColor, selectedFraction)
            }
            titleView.setTextColor(color)
            // Image alpha goes from 0.25 when unselected up to 1 when fully selected.
            imageView.orCreateImageView.setAlpha(0.25f + 0.75f * selectedFraction)
        }
    }

    private class ImageLoadedAction(val imageItem: ImageItem) : rx.functions.Action1<View> {

        override fun call(loadedView: View) {
            // Returns without change if the loaded drawable is not a BitmapDrawable; otherwise the
            // same bitmap becomes the title's background.
            val bitmap: Bitmap = (imageItem.imageView.orCreateImageView.drawable as? BitmapDrawable)?.bitmap ?: return
            ViewUtils.setBackgroundCompat(imageItem.titleView, BitmapDrawable(imageItem.titleView.resources, bitmap))
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {

        /**
         * The indicator follows only scroll callbacks; the selection and scroll-state callbacks do
         * nothing.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            updateIndicator(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private inner class TitleClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The child index equals the pager position because items are added in element order;
            // a view not in the container gives -1 and is ignored.
            val position = container.indexOfChild(v)
            if (position != -1) {
                viewPager.currentItem = position
            }
        }
    }

    /**
     * Supplies the per-position data for setElements. isAutoWidth affects both item width and
     * underline width blending, and isHidden keeps an element's title unselected.
     */
    interface SlidingElements {
        fun getElementCount(): Int
        fun getTitle(position: Int): CharSequence
        fun getImage(position: Int): Image?
        fun isAutoWidth(position: Int): Boolean
        fun isHidden(position: Int): Boolean
    }

    /**
     * Until setElements runs, this reports zero elements, so getTitle is never called on it.
     */
    private var elements: SlidingElements = DefaultElements()

    private class DefaultElements : SlidingElements {
        override fun isHidden(position: Int) = false

        override fun getElementCount(): Int = 0

        override fun getTitle(position: Int): CharSequence = throw UnsupportedOperationException()

        override fun getImage(position: Int): Image? {
            return null
        }

        override fun isAutoWidth(position: Int) = false
    }
}
