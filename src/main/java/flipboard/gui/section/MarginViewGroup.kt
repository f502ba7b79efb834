package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.app.R
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.toolbox.ViewUtils

/**
 * The layer under the items of a section page: it draws the dividers between the template areas.
 * No dividers are drawn on a full bleed page, or along the sides of a full bleed item.
 */
class MarginViewGroup(context: Context) : View(context) {
    private val paint = Paint().apply {
        color = ViewUtils.getColor(context, R.color.lightgray_background)
        strokeWidth = resources.getDimensionPixelSize(R.dimen.item_divider_thickness).toFloat()
    }
    private var areas: List<SectionPageTemplate.Area> = emptyList()
    private var fullBleedItems: List<Boolean> = emptyList()
    private var template: SectionPageTemplate? = null
    private var fullBleed = false
    private var portrait = true

    /**
     * Takes the page's template and item views once they are all added.
     */
    fun bind(template: SectionPageTemplate, items: List<FeedItem>, itemViews: List<SectionItem>, fullBleed: Boolean) {
        this.template = template
        this.fullBleed = fullBleed
        fullBleedItems = itemViews.map { it.isFullBleed }
        areas = template.getAreas(portrait).take(items.size)
        invalidate()
    }

    fun setSubViewsOrientation(portrait: Boolean) {
        if (this.portrait != portrait) {
            this.portrait = portrait
            template?.let { areas = it.getAreas(portrait).take(areas.size) }
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (fullBleed) {
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        areas.forEachIndexed { i, area ->
            if (fullBleedItems.getOrElse(i) { false }) {
                return@forEachIndexed
            }
            val left = area.getX(portrait) * w
            val top = area.getY(portrait) * h
            val right = left + area.getWidth(portrait) * w
            val bottom = top + area.getHeight(portrait) * h
            // Only inner edges get a line: the right and bottom edges that do not touch the page's
            // own edges.
            if (right < w - 1) {
                canvas.drawLine(right, top, right, bottom, paint)
            }
            if (bottom < h - 1) {
                canvas.drawLine(left, bottom, right, bottom, paint)
            }
        }
    }
}
