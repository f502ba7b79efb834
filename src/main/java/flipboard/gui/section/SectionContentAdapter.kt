/*
 * Backs the content guide's RecyclerView with one mixed list of HeaderItem, ActionItem and
 * ArticleItem entries. getItemViewType maps each entry to 0, 1 or 2; onCreateViewHolder builds a
 * padded horizontal row in code, RowHolder adds the views that type needs, and bind fills them
 * from the entry. Holders are recycled, so bind first resets what an earlier entry may have shown.
 */
package flipboard.gui.section

import android.graphics.Outline
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.toolbox.ViewUtils
import flipboard.util.ImageManager

/**
 * A title row of the content guide, with an optional action on its end.
 */
internal class HeaderItem(val title: String?, val actionText: String? = null, val action: (() -> Unit)? = null)

/**
 * A row of the content guide that starts something, such as adding sources.
 */
internal class ActionItem(val title: String, val description: String, val iconRes: Int, val action: () -> Unit)

/**
 * A row of the content guide for a section, a person or a source: picture, title and subtitle,
 * with an optional icon button on its end.
 */
internal class ArticleItem(val title: String?, val subtitle: String?, val image: Image?, val placeholder: Int,
                           val roundImage: Boolean, val action: () -> Unit, val iconRes: Int = 0, val iconTint: Int = 0,
                           val onIconClick: (() -> Unit)? = null)

/**
 * The rows of the content guide: HeaderItem, ActionItem and ArticleItem entries.
 */
internal class SectionContentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<Any> = emptyList()

    /**
     * The list is replaced without any notify call, so the caller has to notify the adapter
     * afterwards for the rows to change.
     */
    fun setItems(items: List<Any>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    /**
     * These numbers must match the checks in RowHolder: 0 is a header, 1 an action row (which gets
     * an icon view) and 2 everything else (which gets an image view). An entry of any other class
     * gets type 2 and is bound as nothing but a title-less row.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is HeaderItem -> 0
        is ActionItem -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val space = context.resources.getDimensionPixelSize(R.dimen.item_space)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(space, space, space, space)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // space is passed on so RowHolder sizes its picture and pads its texts from the same
        // dimension as the row's padding.
        return RowHolder(row, viewType, space)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RowHolder).bind(items[position])
    }

    private class RowHolder(row: LinearLayout, viewType: Int, space: Int) : RecyclerView.ViewHolder(row) {
        /**
         * Only type 2 rows get an image and only type 1 rows an icon; because each holder is made
         * for one view type, bind's null-safe calls never meet an entry whose picture view is
         * missing.
         */
        private val imageView: FLMediaView? = if (viewType == 2) FLMediaView(row.context) else null
        private val iconView: ImageView? = if (viewType == 1) ImageView(row.context) else null
        private val titleView = TextView(row.context)
        private val subtitleView = TextView(row.context)
        private val endView: TextView = TextView(row.context)
        private val endIconView = ImageView(row.context)

        init {
            // Picture and icon are four times item_space on each side; with a 12 px space that is
            // a 48 by 48 px square.
            val imageSize = space * 4
            imageView?.let { row.addView(it, LinearLayout.LayoutParams(imageSize, imageSize)) }
            iconView?.let { row.addView(it, LinearLayout.LayoutParams(imageSize, imageSize)) }
            val texts = LinearLayout(row.context)
            texts.orientation = LinearLayout.VERTICAL
            // Header rows have no picture, so their texts start right at the row's padding with no
            // extra gap.
            texts.setPadding(if (viewType == 0) 0 else space, 0, space, 0)
            if (viewType == 0) {
                titleView.textSize = 13f
                titleView.isAllCaps = true
            } else {
                titleView.textSize = 16f
            }
            texts.addView(titleView)
            texts.addView(subtitleView)
            // Width 0 with weight 1 lets the texts take all the width left after the end text and
            // end icon, which wrap their content.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(endView)
            row.addView(endIconView)
        }

        fun bind(item: Any) {
            val row = itemView
            // Reset first because holders are reused: a row that showed an end action, end icon or
            // subtitle for an earlier entry would otherwise keep it.
            endView.visibility = View.GONE
            endIconView.visibility = View.GONE
            subtitleView.visibility = View.GONE
            when (item) {
                is HeaderItem -> {
                    titleView.text = item.title
                    // setOnClickListener makes a view clickable but passing null does not undo
                    // that, so clickable is also cleared here, for a row that was bound to an
                    // ActionItem or ArticleItem before.
                    row.setOnClickListener(null)
                    row.isClickable = false
                    // The end text appears only when both its text and its action are given; with
                    // either missing it stays hidden from the reset above.
                    if (item.actionText != null && item.action != null) {
                        endView.visibility = View.VISIBLE
                        endView.text = item.actionText
                        endView.setOnClickListener { item.action.invoke() }
                    }
                }
                is ActionItem -> {
                    titleView.text = item.title
                    setText(subtitleView, item.description)
                    iconView?.setImageResource(item.iconRes)
                    row.setOnClickListener { item.action() }
                }
                is ArticleItem -> {
                    titleView.text = item.title
                    setText(subtitleView, item.subtitle)
                    imageView?.let { image ->
                        image.clipToOutline = item.roundImage
                        // Round images clip to the oval outline; other images go back to the
                        // background outline, which also undoes the oval left from a recycled row.
                        image.outlineProvider = if (item.roundImage) OVAL else ViewOutlineProvider.BACKGROUND
                        ImageManager.with(image.context).placeholder(item.placeholder).withImage(item.image).into(image)
                    }
                    row.setOnClickListener { item.action() }
                    // The end icon needs both an icon resource and a handler; an iconTint of 0
                    // means no colour filter is set.
                    if (item.iconRes != 0 && item.onIconClick != null) {
                        endIconView.visibility = View.VISIBLE
                        endIconView.setImageResource(item.iconRes)
                        if (item.iconTint != 0) {
                            endIconView.setColorFilter(ViewUtils.getColor(row.context, item.iconTint))
                        }
                        endIconView.setOnClickListener { item.onIconClick.invoke() }
                    }
                }
            }
        }

        private fun setText(view: TextView, text: String?) {
            view.text = text
            // Null or empty text hides the view, so it takes no space in the row.
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    private companion object {
        /**
         * One provider is shared by every image because it reads the size of the view it is asked
         * about; a 48 by 48 view gets a circle 48 across.
         */
        val OVAL = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
    }
}
