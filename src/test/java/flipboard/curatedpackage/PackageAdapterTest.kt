/*
 * Checks that a curated package parsed from JSON becomes adapter rows of the expected view types,
 * and that each row inflates and binds with the app's layouts to show its texts. The franchise is
 * parsed through JsonUtil and turned into rows: a header for the package, then one row for each
 * child that PackageAdapter.createItem accepts. Each row is then created and bound in position
 * order against a themed RecyclerView. The listener records the position being bound whenever
 * onSync fires, which ties each sync call to a row. The local server from TestApp.start runs for
 * the whole test and is stopped in finally.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackageAdapterTest {
    @Test
    fun aPackageBecomesRowsThatInflateAndBindWithTheAppsLayouts() {
        // The server is stopped in the finally block even when an assertion fails.
        val server = TestApp.start()
        try {
            val franchise = JsonUtil.fromJson("""{"type":"group","id":"g","title":"Spring reads","description":"For the weekend",
                "customizer":{"customizations":{"itemRenderHints":{"style":"intro","size":"Large"}}},
                "items":[{"type":"sectionCover","id":"c","title":"The package"},
                    {"type":"status","id":"s1","text":"Picked by the editors","authorDisplayName":"Nora"},
                    {"type":"status","id":"s2","text":"A plain note","customizer":{"customizations":{"itemRenderHints":{"style":"plain"}}}},
                    {"type":"post","id":"p1","sourceURL":"https://news.example/1","title":"Rain"},
                    {"type":"video","id":"v1","sourceDomain":"youtube.com","sourceURL":"https://youtube.com/watch?v=1","title":"Clip",
                        "customizer":{"customizations":{"itemRenderHints":{"size":"Small"}}}},
                    {"type":"section","id":"t","title":"Tech","sectionLinks":[{"type":"link","remoteid":"flipboard/topic/tech"}],"section":{"feedType":"topic"}},
                    {"type":"image","id":"i","sourceURL":"https://img.example/1"}]}""", FeedItem::class.java).toValidItem() as FranchiseItem

            // Of the seven children, only the image gets no row from createItem, and mapNotNull
            // drops it; the header row makes seven rows again.
            val rows = listOf<PackageItem>(GroupHeaderItem(franchise)) + franchise.items.mapNotNull { PackageAdapter.createItem(it, franchise, 4) }
            // The item's own style and size win over the package's; an image has no row.
            assertEquals(listOf(2, 0, 3, 10, 9, 7, 6), rows.map { it.viewType })

            // The theme wrapper lets the app's layouts resolve their theme attributes when they
            // inflate.
            val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
            val layoutManager = LinearLayoutManager(context)
            val parent = RecyclerView(context).apply { this.layoutManager = layoutManager }
            // The value stays -1 until the first bind; after that it holds the position being
            // bound, so each onSync call appends that row's position to synced.
            var binding = -1
            val synced = mutableListOf<Int>()
            val adapter = PackageAdapter(layoutManager, object : PackageFeedController.ActionListener {
                override fun onItemClick(item: ValidItem, itemView: View) {}
                override fun onAuthorClick(link: FeedSectionLink) {}
                override fun onUrlClick(url: String) {}
                override fun onOverflowClick(item: FeedItem, overflowButton: View, itemView: View) {}
                override fun onShare() {}
                override fun onFlip() {}
                override fun onSync() { synced += binding }
            })
            // getItemViewType and onBindViewHolder read the rows from adapter.items, so they are
            // added before any view is created.
            adapter.items += rows
            // This does what RecyclerView would do for each position: create a holder for the
            // row's view type, then bind it.
            val shown = rows.indices.map { position ->
                val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
                // The position is set before the bind, so any onSync fired during the bind is
                // credited to this row.
                binding = position
                adapter.onBindViewHolder(holder, position)
                texts(holder.itemView)
            }
            assertEquals(setOf("Spring reads", "For the weekend"), shown[0].toSet())
            assertTrue(shown[1].contains("The package"))
            assertEquals(setOf("Picked by the editors", "Nora"), shown[2].toSet())
            // The plain status row shows the "4." label as its own text, while the post and video
            // rows below join it to their titles.
            assertTrue(shown[3].containsAll(listOf("4.", "A plain note")))
            assertTrue(shown[4].contains("4. Rain"))
            assertTrue(shown[5].contains("4. Clip"))
            assertTrue(shown[6].contains("#Tech"))
            // Rows within five of the end ask for more.
            assertEquals(listOf(1, 2, 3, 4, 5, 6), synced)
        } finally {
            server.stop()
        }
    }

    /** The texts the row shows, in view order. */
    private fun texts(view: View): List<String> = when {
        // A hidden view adds nothing, and neither do its children, so the list holds only what is
        // shown.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        // Children are visited depth first, in child order, and empty texts are dropped.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
