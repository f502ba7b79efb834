package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * The bar under the pages of a section on large screens: a seek bar over the pages, between the
 * first page number (back to the start) and the page count (to the end).
 */
class SectionScrubber(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface ScrubberListener : SeekBar.OnSeekBarChangeListener

    private val leftLabel = TextView(context)
    private val seekBar = SeekBar(context)
    private val rightLabel = TextView(context)

    /**
     * The height of the bar, which the pages above leave free.
     */
    val measuredChildHeight: Int
        get() = measuredHeight

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(space, space, space, space)
        leftLabel.text = "1"
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setNumberOfPages(pageCount: Int) {
        seekBar.max = Math.max(0, pageCount - 1)
        rightLabel.text = pageCount.toString()
    }

    fun setPosition(position: Int) {
        seekBar.progress = position
    }

    /**
     * While a finger is on the seek bar, the listener grows the bar over the pages; on release the
     * bar takes back its own height, with the seek bar between its labels.
     */
    fun setScrubberListener(listener: ScrubberListener) {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener by listener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener.onStopTrackingTouch(seekBar)
                layoutParams.height = LayoutParams.WRAP_CONTENT
                seekBar.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
        })
    }

    fun setLeftLabelClick(listener: View.OnClickListener) {
        leftLabel.setOnClickListener(listener)
    }

    fun setRightLabelClick(listener: View.OnClickListener) {
        rightLabel.setOnClickListener(listener)
    }

    /**
     * The audio control sits next to the scrubber in its layout.
     */
    fun setAudioControlClickListener(listener: View.OnClickListener) {
        (parent as? View)?.findViewById<View>(R.id.section_view_audio_control)?.setOnClickListener(listener)
    }

    /**
     * The groups of the section, named for accessibility services.
     */
    fun setGroups(groups: List<FeedItem>) {
        contentDescription = groups.mapNotNull { it.title }.joinToString()
    }

    /**
     * Draws the bar at the bottom of a page picture taken for a flip.
     */
    fun drawFlipping(canvas: Canvas, flipProgress: Float) {
        canvas.save()
        canvas.translate(0f, (canvas.height - height).toFloat())
        draw(canvas)
        canvas.restore()
    }
}
