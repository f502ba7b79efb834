package flipboard.service

import flipboard.core.R
import flipboard.testing.AppTest
import flipboard.testing.signIn
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's own client code against the content API replacement. The app starts once per JVM (one
// per test class), so each class below starts it in its one test.

/** The job: sign in, load a section's feed, post a comment and see it listed. */
@RunWith(RobolectricTestRunner::class)
class ContentApiClientTest : AppTest() {
    @Test
    fun signsInLoadsASectionAndPostsAComment() {
        assertEquals("signed in", signIn("nora", "nora-pass"))
        val user = FlipboardManager.instance.user
        assertEquals("nora", user.getScreenName("flipboard"))

        val section = user.getSection("flipboard/topic/technology")
        waitFor("the sign-in's own refresh") { !section.inProgress.get() }
        assertTrue(SectionUpdater.refreshSection(section, false))
        waitFor("the feed") { !section.inProgress.get() }
        assertEquals(listOf("tech-1", "tech-2", "tech-3", "tech-4", "tech-5"), section.items.map { it.id })

        val item = section.items[0]
        val client = FlipboardManager.instance.flapClient.client
        assertTrue(client.comment(item.socialId, "Worth the wait.", emptyList(), null).toBlocking().single().success)
        val listed = client.commentary(listOf(item.itemActivityId), true).toBlocking().single()
        assertEquals(listOf("Worth the wait."), listed.items[0].commentary.filter { it.type == "comment" }.map { it.text })
    }
}

/** Without an account: a wrong password and a comment. */
@RunWith(RobolectricTestRunner::class)
class ContentApiClientAccountTest : AppTest() {
    @Test
    fun aWrongPasswordFailsTheSignInAndACommentAsksForASignIn() {
        val reader = FlipboardManager.instance.user
        val expected = FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
        assertEquals("error: $expected", signIn("nora", "wrong-pass"))
        assertSame(reader, FlipboardManager.instance.user)
        assertTrue(reader.hasNoFlipboardAccount())

        val client = FlipboardManager.instance.flapClient.client
        val answer = client.comment("tech-1", "Hello?", emptyList(), null).toBlocking().single()
        assertFalse(answer.success)
        assertEquals("relogin", answer.result!!["action"])
        assertTrue(client.commentary(listOf("tech-1"), true).toBlocking().single().items[0].commentary.none { it.type == "comment" })
    }
}

/** A feed longer than one page. */
@RunWith(RobolectricTestRunner::class)
class ContentApiClientPagingTest : AppTest() {
    @Test
    fun aFeedLoadsPageByPageUntilItsEnd() {
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/food")
        assertTrue(SectionUpdater.refreshSection(section, false, 2))
        waitFor("the first page") { !section.inProgress.get() }
        assertEquals(listOf("food-1", "food-2"), section.items.map { it.id })
        assertFalse(section.isStub)

        SectionUpdater.loadMoreFromLastItem(section)
        waitFor("the next page") { !section.inProgress.get() }
        assertEquals(listOf("food-1", "food-2", "food-3", "food-4", "food-5"), section.items.map { it.id })
        assertTrue(section.isStub)

        // At the end of the feed a further load-more is not even started.
        SectionUpdater.loadMoreFromLastItem(section)
        assertFalse(section.inProgress.get())
    }
}
