/*
 * Builds a source-selection panel: a list of the user's sections, minus cover stories and any that
 * shouldHide rejects, shown in a RecyclerView where tapping a row toggles its check mark. Each
 * toggle calls sourcesUpdated with every checked item, in list order. Tapping the search field
 * hands this picker to showSearch. The check state lives on the SourceItem objects in sources, so
 * the adapter and the view holders share it through the outer instance.
 */
package flipboard.bag_board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources as R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.util.ContextUtil
import flipboard.util.ImageManager

/**
 * Providing a way to select sources.
 */
class SourcesPicker(
    private val activity: FlipboardActivity,
    val sourcesUpdated: (List<SourceItem>) -> Unit,
    private val shouldHide: (Section) -> Boolean,
    private val showSearch: (SourcesPicker) -> Unit
) {
    /**
     * Convenience form that hides no section, passing a shouldHide that always returns false.
     */
    constructor(
        activity: FlipboardActivity,
        sourcesUpdated: (List<SourceItem>) -> Unit,
        showSearch: (SourcesPicker) -> Unit
    ): this(activity, sourcesUpdated, { false }, showSearch)

    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)
    val adapter = SourcesAdapter(activity)
    /**
     * Built once at construction from the user's sections. The inner adapter reads this property
     * on every count and bind, so a list assigned later is read from there on. The image falls
     * back from the TOC item's image to the topic image, then to an Image built from the TOC image
     * URL, and resize is turned off for magazines.
     */
    var sources =
        FlipboardManager.shared.user.sections
            .filter { it.isCoverStories.not() }
            .filter { shouldHide(it).not() }
            .map { section ->
                SourceItem(
                    id = section.tocSection.remoteid,
                    title = section.displayTitle ?: "Unknown",
                    subtitle = section.authorName,
                    image = section.tocItem?.availableImage
                        ?: section.meta.topicImage
                        ?: section.tocSection.imageUrl?.let(::Image),
                    resize = section.isMagazine.not()
                )
            }

    init {
        // Wires the list to this picker's inner adapter, with a vertical LinearLayoutManager.
        with(view.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)) {
            adapter = this@SourcesPicker.adapter
            layoutManager = LinearLayoutManager(ContextUtil.getActivity(this))
        }

        view.findViewById<View>(R.id.bag_board_search_field).setOnClickListener {
            showSearch(this)
        }
    }

    /**
     * Back is not consumed here: the picker has no step of its own to go back from, so the press
     * goes on to the activity.
     */
    fun onBackPressed(): Boolean = false

    inner class SourcesAdapter(
        private val activity: FlipboardActivity
    ) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun getItemCount(): Int = sources.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder =
            SourceViewHolder(activity, parent)

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            val item = sources[position]
            holder.boundSource = item
            val image = item.image
            val request = ImageManager.with(holder.activity).withImage(image)
            (if (image != null) {
                request.withImage(image)
            } else {
                // With no image at all, the configured default magazine image URL is loaded, with
                // gray40 shown as a placeholder.
                request.withUrl(ConfigStore.getConfig().DefaultMagazineImageURLString)
                    .placeholder2(R.color.gray40)
            }).apply {
                if (item.resize) resizeToDefault2()
            }.into(holder.imageView)
            holder.titleView.text = item.title
            ViewUtils.setTextOrHide(holder.subtitleView, item.subtitle)
            // INVISIBLE rather than GONE keeps the check mark's space, so rows don't shift when it
            // toggles.
            holder.checkMarkView.visibility = if (item.checked) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class SourceViewHolder(
        val activity: FlipboardActivity,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        activity.layoutInflater.inflate(R.layout.bag_board_source, parent, false)
    ) {
        val imageView: FLMediaView by bindView(R.id.bag_board_source_image)
        val titleView: FLTextView by bindView(R.id.bag_board_source_title)
        val subtitleView: FLTextView by bindView(R.id.bag_board_source_subtitle)
        val checkMarkView: View by bindView(R.id.bag_board_source_check)

        var boundSource: SourceItem? = null

        init {
            // Only the check mark is updated in place, with no rebind. A row that has not been
            // bound yet ignores the tap because boundSource is still null.
            itemView.setOnClickListener {
                boundSource?.let {
                    it.checked = !it.checked
                    checkMarkView.visibility = if (it.checked) View.VISIBLE else View.INVISIBLE
                    sourcesUpdated(sources.filter { it.checked })
                }
            }
        }
    }
}
