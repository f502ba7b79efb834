/*
 * Tests FeedItem.toValidItem. It turns a parsed item into a typed valid item chosen by its type,
 * gives null when the item lacks what its type needs, applies a group's customizer overrides, and
 * wraps items that carry an ad in NativeAdItem. Every case is built from JSON through the item
 * helper, so JsonUtil's parsing runs before each conversion.
 */
package flipboard.model

import flipboard.json.JsonUtil
import flipboard.service.FLAdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidItemsTest {
    private fun item(json: String): FeedItem = JsonUtil.fromJson(json, FeedItem::class.java)

    private val post = """{"type":"post","id":"p1","sourceURL":"https://news.example/1","title":"Rain","dateCreated":0,
        "inlineImage":{"mediumURL":"https://img.example/cover"},
        "inlineItems":[{"type":"image","id":"i1","image":{"mediumURL":"https://img.example/inline"}},
                       {"type":"video","id":"v1","sourceURL":"https://v.example/1","title":"Clip","h264URL":"https://v.example/1.mp4"}]}"""

    @Test
    fun eachTypeBecomesItsValidItem() {
        // Each string maps to the class at the same index in the list below; the !! fails the test
        // if any conversion gives null.
        val items = listOf(
                post,
                """{"type":"post","id":"r1","sourceURL":"https://news.example/2","title":"Roundup","similarItems":[{"type":"post","id":"s"}]}""",
                """{"type":"video","id":"y1","sourceDomain":"youtube.com","sourceURL":"https://youtube.com/watch?v=1","title":"Y"}""",
                """{"type":"video","id":"u1","sourceDomain":"m.youtube.com","sourceURL":"https://m.youtube.com/1","title":"U","h264URL":"https://v.example/u.mp4"}""",
                """{"type":"image","id":"im","sourceURL":"https://img.example/page"}""",
                """{"type":"album","id":"al","sourceURL":"https://img.example/album"}""",
                """{"type":"status","id":"st","text":"Hello"}""",
                """{"type":"section","id":"se","title":"Tech","sectionLinks":[{"type":"link","remoteid":"flipboard/topic/tech"}],"section":{"feedType":"topic"}}""",
                """{"type":"sectionCover","id":"sc","title":"Cover"}""",
                """{"type":"newKind","id":"nk","sourceURL":"https://news.example/3"}"""
        ).map { item(it).toValidItem()!! }
        // The videos split by these inputs: youtube.com with no h264URL gives VideoYoutubeItem,
        // m.youtube.com with an h264URL gives VideoUrlItem, and the unknown type with a sourceURL
        // falls back to UnknownItem.
        assertEquals(listOf("PostItem", "RoundupItem", "VideoYoutubeItem", "VideoUrlItem", "ImageItem", "AlbumItem",
                "StatusItem", "SectionLinkItem", "SectionCoverItem", "UnknownItem"), items.map { it::class.java.simpleName })

        val postItem = items[0] as PostItem
        // The cover inlineImage comes first, then the image from inlineItems; the inline video
        // goes to videos instead.
        assertEquals(listOf("https://img.example/cover", "https://img.example/inline"), postItem.images!!.map { it.mediumURL })
        assertEquals(listOf("v1"), postItem.videos!!.map { it.id })
        // A dateCreated of 0 comes out as null, and a missing contentQuality reads as "default".
        assertNull(postItem.dateCreated)
        assertEquals("default", postItem.contentQuality)
    }

    @Test
    fun itemsLackingWhatTheirTypeNeedsAreRejected() {
        // Each case lacks one thing: an id, a non-blank title, a sourceURL, an h264URL on a video
        // with no YouTube domain, non-blank status text, a remoteid on the section link, or items
        // on a group. The JSON string is the assertion message, so a failure names its case.
        listOf(
                """{"type":"post","sourceURL":"https://news.example/1","title":"No id"}""",
                """{"type":"post","id":"p","sourceURL":"https://news.example/1","title":"  "}""",
                """{"type":"post","id":"p","title":"No URL"}""",
                """{"type":"video","id":"v","sourceURL":"https://v.example/1","title":"No h264"}""",
                """{"type":"status","id":"s","text":" "}""",
                """{"type":"section","id":"se","title":"Tech","sectionLinks":[{"type":"link"}],"section":{"feedType":"topic"}}""",
                """{"type":"group","id":"g"}"""
        ).forEach { assertNull(it, item(it).toValidItem()) }
    }

    @Test
    fun aGroupKeepsItsValidChildrenAndTakesTheCustomizerOverrides() {
        // The customizer's title and text replace the group's own title and description, and its
        // render hints set numbered, style and size.
        val group = item("""{"type":"group","id":"g","title":"Own title","description":"Own text",
            "customizer":{"customizations":{"title":"Picked","text":"Why these",
                "itemRenderHints":{"numbered":true,"style":"intro","size":"Large"}}},
            "items":[$post,{"type":"post","title":"no id"}]}""").toValidItem() as FranchiseItem
        assertEquals("Picked", group.title)
        assertEquals("Why these", group.description)
        assertTrue(group.numbered)
        assertEquals("intro", group.style)
        assertEquals(CustomizationsRenderHints.Size.Large, group.displaySize)
        // The child without an id is dropped, and the group still converts with its one valid
        // child.
        assertEquals(listOf("p1"), group.items.map { it.id })
    }

    @Test
    fun anAdWrapsOnlyAClickableItem() {
        val ad = Ad()
        // A post with an adHolder and a clickValue converts to a NativeAdItem that holds the same
        // Ad instance, the converted PostItem and the click value.
        val adPost = item(post).apply { adHolder = FLAdManager.AdHolder(ad); clickValue = "c1" }
        val wrapped = adPost.toValidItem() as NativeAdItem
        assertSame(ad, wrapped.flintAd)
        assertEquals("p1", (wrapped.item as PostItem).id)
        assertEquals("c1", wrapped.clickValue)

        val adStatus = item("""{"type":"status","id":"st","text":"Hello"}""").apply { adHolder = FLAdManager.AdHolder(ad) }
        // A status with an adHolder still converts to a plain StatusItem, so not every item type
        // is wrapped.
        assertTrue(adStatus.toValidItem() is StatusItem)
    }
}
