/*
 * Runs the app against the content API replacement and checks that a topic search for "tech"
 * returns exactly one topic, the technology one, by its remote id.
 */
package flipboard.service

import flipboard.testing.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionSearchParserTest {
    @Test
    fun aTopicSearchGivesTheMatchingTopics() {
        val server = TestApp.start()
        // The finally stops the server even when the search or the assertion throws.
        try {
            // As the board creator's topic picker searches.
            val found = FlipboardManager.instance.flapClient.searchSections("tech", "vertical").toBlocking().single()
            assertEquals(listOf("flipboard/topic/technology"), found.topics.map { it.remoteid })
        } finally {
            server.stop()
        }
    }
}
