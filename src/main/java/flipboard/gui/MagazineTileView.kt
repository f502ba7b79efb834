/*
 * Lays out a magazine tile using the incoming width as an exact size for both measure specs. It
 * places a centered background image, a title beside an options icon at the top, a subtitle below
 * the title, and type and private icons along the bottom-right. Measurement follows dependencies,
 * since the title's width and the subtitle's height depend on views measured earlier. Layout
 * chains each view's returned size into the next view's edge.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.AppResources as R

class MagazineTileView(context: Context) : MarginViewGroup(context) {
    val backgroundImageView: FLMediaView by findView(this, R.id.magazine_tile_image)
    val titleTextView: TextView by findView(this, R.id.magazine_tile_title)
    val subtitleTextView: TextView by findView(this, R.id.magazine_tile_subtitle)
    val typeIconView: ImageView by findView(this, R.id.magazine_tile_type_icon)
    val privateIconView: ImageView by findView(this, R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by findView(this, R.id.magazine_tile_icons_right_spacer)
    val optionsIconView: ImageView by findView(this, R.id.magazine_tile_options)

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val tileMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, tileMeasureSpec, tileMeasureSpec)
        measureChildView(optionsIconView, tileMeasureSpec, tileMeasureSpec)
        // The options icon's width is passed as width already used, so the title is measured in
        // the space left of it.
        measureChildWithMargins(titleTextView, tileMeasureSpec, optionsIconView.widthWithMargins, tileMeasureSpec, 0)
        measureChildView(iconsSpacerView, tileMeasureSpec, tileMeasureSpec)
        measureChildView(typeIconView, tileMeasureSpec, tileMeasureSpec)
        measureChildView(privateIconView, tileMeasureSpec, tileMeasureSpec)
        // The subtitle is measured with the title height plus the taller of the two icon heights
        // counted as height already used.
        val topHeight = titleTextView.heightWithMargins + Math.max(typeIconView.heightWithMargins, privateIconView.heightWithMargins)
        measureChildWithMargins(subtitleTextView, tileMeasureSpec, 0, tileMeasureSpec, topHeight)

        super.onMeasure(tileMeasureSpec, tileMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val frameL = paddingLeft
        val frameT = paddingTop
        val frameR = right - left - paddingRight
        val frameB = bottom - top - paddingBottom
        backgroundImageView.layoutCenter(frameL, frameT, frameR, frameB)

        // Subtracting the returned value from frameR gives the title's right bound, so the title
        // ends where the options icon begins.
        var leftEdge = frameR - optionsIconView.layoutHorizontalEnd(frameR, frameT, frameB, Gravity.TOP)
        val topEdge = frameT + titleTextView.layoutVerticalTop(frameT, frameL, leftEdge, Gravity.START)
        subtitleTextView.layoutVerticalTop(topEdge, frameL, frameR, Gravity.START)

        // The bottom row is placed from right to left: the spacer at the right edge, then the type
        // icon, then the private icon, each ending where the previous one starts.
        leftEdge = frameR - iconsSpacerView.layoutHorizontalEnd(frameR, frameT, frameB, Gravity.BOTTOM)
        leftEdge -= typeIconView.layoutHorizontalEnd(leftEdge, frameT, frameB, Gravity.BOTTOM)
        privateIconView.layoutHorizontalEnd(leftEdge, frameT, frameB, Gravity.BOTTOM)
    }
}
