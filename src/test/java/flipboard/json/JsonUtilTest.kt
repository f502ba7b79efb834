/*
 * Tests JsonUtil in both directions. It reads a stream of back-to-back JSON values into FeedItems,
 * including nested items and images, then writes one back and reads it again. It also reads
 * UserState.Data, whose members that have no matching field must survive a write. The second test
 * starts TestApp first, because the app registers its types that keep unknown members as it
 * starts, and it stops the server in finally.
 */
package flipboard.json

import com.google.gson.JsonParser
import flipboard.model.FeedItem
import flipboard.model.UserState
import flipboard.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilTest {
    @Test
    fun aFeedStreamGivesItsItemsWithTheirNestedItemsAndWritesThemBack() {
        // A feed body is JSON values one after another, as the section updater reads it.
        val body = """{"type":"userMetadata","user":{"userid":7}}
            {"type":"group","id":"g1","dateCreated":1500000000,"unknownKey":1,
             "items":[{"type":"post","id":"p1","title":"<b>Rain</b>","inlineImage":{"mediumURL":"https://img.example/1","original_width":640}},
                      {"type":"status","id":"s1","sectionLinks":[{"type":"author","remoteid":"flipboard/user/7"}]}]}"""
        // readStream gives one FeedItem per top-level value, so the two values in the body give
        // two items in their order; toList collects all of them.
        val items = JsonUtil.readStream(body.byteInputStream(), FeedItem::class.java).toList()
        assertEquals(listOf("userMetadata", "group"), items.map { it.type })
        assertEquals(7L, items[0].user!!.userid)
        val group = items[1]
        assertEquals(1500000000L, group.dateCreated)
        assertEquals(640, group.items!![0].inlineImage!!.original_width)
        assertEquals("flipboard/user/7", group.items!![1].authorSectionLink!!.remoteid)
        // strippedTitle drops the markup, so "<b>Rain</b>" becomes "Rain".
        assertEquals("Rain", group.items!![0].strippedTitle)

        val written = JsonUtil.toJson(group)
        // Client state behind delegates is not written; FeedItem keeps no unknown members.
        assertFalse(written.contains("delegate"))
        // The unknownKey that was read in is gone, so FeedItem round-trips only the fields it
        // declares.
        assertFalse(written.contains("unknownKey"))
        val reread = JsonUtil.fromJson(written, FeedItem::class.java)
        assertEquals(listOf("p1", "s1"), reread.items!!.map { it.id })
        assertEquals("https://img.example/1", reread.items!![0].inlineImage!!.mediumURL)
    }

    @Test
    fun userStateKeepsTheMembersItHasNoFieldFor() {
        // The app registers its types with unknown members as it starts.
        val server = TestApp.start()
        try {
            val json = """{"rateMeReply":"later","serverOnly":{"weights":[1,2.50],"on":true},
                "tocSections":[{"remoteid":"flipboard/topic/tech","title":"Tech","pinnedAt":12}],
                "mutedAuthors":[{"serviceName":"flipboard","authorID":"42","reason":"spam"}]}"""
            val data = JsonUtil.fromJson(json, UserState.Data::class.java)
            assertEquals("later", data.rateMeReply)
            assertEquals("flipboard/topic/tech", data.tocSections[0].remoteid)
            // A member that has a field, such as remoteid, is bound to that field and not also put
            // among unknownElements.
            assertNull(data.tocSections[0].unknownElements!!["remoteid"])

            val text = JsonUtil.toJson(data)
            // The check runs on the raw text, so it shows 2.50 is written as it was read, not as
            // the 2.5 a parsed double would give.
            assertTrue(text.contains("[1,2.50]"))
            val written = JsonParser().parse(text).asJsonObject
            val original = JsonParser().parse(json).asJsonObject
            assertEquals(original["serverOnly"], written["serverOnly"])
            // Unknown members are written back in place as ordinary members, not under a "_more"
            // wrapper; pinnedAt and reason below show the same for entries nested in lists.
            assertFalse(written.has("_more"))
            assertEquals(12, written["tocSections"].asJsonArray[0].asJsonObject["pinnedAt"].asInt)
            assertEquals("spam", written["mutedAuthors"].asJsonArray[0].asJsonObject["reason"].asString)
        } finally {
            server.stop()
        }
    }
}
