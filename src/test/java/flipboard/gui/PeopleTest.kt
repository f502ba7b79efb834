package flipboard.gui

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import flipboard.flip.FlipView
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.community.FollowDiscoveryItemView
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.board.CarouselAdapter
import org.robolectric.RuntimeEnvironment
import flipboard.activities.CommentsActivity
import flipboard.activities.ManageBlockedUsersActivity
import android.content.Intent
import flipboard.gui.actionbar.FLToolbar
import flipboard.testing.start
import flipboard.gui.community.GroupHeaderView
import flipboard.service.SectionUpdater
import flipboard.testing.openSection
import flipboard.testing.tap
import flipboard.util.IntentLauncher
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import flipboard.testing.asTomas
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.frame
import flipboard.testing.topInWindow
import flipboard.testing.idle
import flipboard.testing.openProfileTab
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.tomas
import flipboard.testing.waitFor
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// People and groups as nora meets them, with tomas acting through the content API replacement.

/** The job: nora opens tomas's profile: his @username, bio and counts show, and his follower count opens his followers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class ProfileTest : AppTest() {
    @Test
    fun aProfileShowsItsUsernameBioAndCountsAndItsFollowers() {
        val home = signedInHome()
        val tomas = tomas()
        FlipboardManager.instance.flapClient.api.follow(listOf(tomas), "flipboard", null).toBlocking().single()
        val profile = openSection(home, FlipboardManager.instance.user.getSection("flipboard/user/$tomas"))
        waitFor("the profile's header") { "Cooks on weekdays, maps trails on weekends." in texts(profile) }

        val shown = texts(profile)
        assertTrue(shown.toString(), shown.containsAll(listOf("Tomas Reed", "@tomas", "1", "Magazines", "6")))
        val row = profile.findViewById<View>(R.id.profile_header_username_and_followers_count)
        assertTrue(row.height in 1 until profile.findViewById<View>(R.id.section_header_profile_header).height)
        val count = profile.findViewById<View>(R.id.profile_header_followers_count)
        assertTrue(count.width > 0 && count.height > 0)

        count.performClick()
        idle()
        val followers = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor("the followers list") { "Nora Vale" in texts(followers) }
    }
}

/** The job: nora blocks tomas from his profile's menu, which then offers to unblock him; once she unblocks him under settings' "Blocked users", his profile offers to block him again. */
@RunWith(RobolectricTestRunner::class)
class BlockTest : AppTest() {
    @Test
    fun theProfileMenuFollowsBlockingAndUnblocking() {
        val home = signedInHome()
        val tomas = tomas()
        val profile = openSection(home, FlipboardManager.instance.user.getSection("flipboard/user/$tomas"))
        waitFor("the profile's header") { "Cooks on weekdays, maps trails on weekends." in texts(profile) }
        val blockItem = { find(profile.window.decorView, FLToolbar::class.java)!!.menu.findItem(R.id.section_block_user_toggle) }
        val blocked = { FlipboardManager.instance.flapClient.client.blocks("flipboard").toBlocking().single().items.orEmpty().map { it.userID } }
        assertEquals("Block Tomas Reed", blockItem().title.toString())
        find(profile.window.decorView, FLToolbar::class.java)!!.menu.performIdentifierAction(R.id.section_block_user_toggle, 0)
        idle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Block")
        waitFor("the block") { blocked() == listOf(tomas) }
        waitFor("the menu's unblock") { blockItem().title.toString() == "Unblock Tomas Reed" }

        val settings = start(Intent(RuntimeEnvironment.getApplication(), ManageBlockedUsersActivity::class.java))
        waitFor("the blocked users") { texts(settings).containsAll(listOf("Blocked users", "Tomas Reed")) }
        tap(settings.window.decorView, "Tomas Reed")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "OK")
        waitFor("the unblock") { blocked().isEmpty() }
        waitFor("the menu's block") { blockItem().title.toString() == "Block Tomas Reed" }
        // Opened again, the profile offers to block him.
        val again = openSection(home, FlipboardManager.instance.user.getSection("flipboard/user/$tomas"))
        waitFor("the profile's header") { "Cooks on weekdays, maps trails on weekends." in texts(again) }
        assertEquals("Block Tomas Reed", find(again.window.decorView, FLToolbar::class.java)!!.menu.findItem(R.id.section_block_user_toggle).title.toString())
    }
}

/**
 * The job: nora joins tomas's group from its screen; home's profile lists it, she stays a member
 * after a refresh, and its metric bar opens its members, which list each person once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class GroupTest : AppTest() {
    @Test
    fun aJoinedGroupStaysJoinedAndListsEachMemberOnce() {
        val home = signedInHome()
        val tomas = tomas()
        val magazines = JsonParser().parse(asTomas("curator/magazines/$tomas?ownerid=$tomas")).asJsonObject["magazines"].asJsonArray
        val id = magazines.map { it.asJsonObject }.single { it["title"].asString == "Trail Notes" }["remoteid"].asString
        // Home shows nora's groups on its profile tab while she joins one.
        openProfileTab(home)
        (findText(home.window.decorView, "Groups")!!.parent as View).performClick()
        val group = openSection(home, FlipboardManager.instance.user.getSection(id))
        waitFor("the join button") { findText(group.window.decorView, "Join") != null }
        tap(group.window.decorView, "Join")
        // The sheet reads from its title down to Join; nora, who has no picture, touches the placeholder and picks one.
        val sheet = ShadowDialog.getLatestDialog()
        val fields = listOf(R.id.community_group_join_title, R.id.community_group_join_avatar, R.id.community_group_join_full_name,
                R.id.community_group_join_bio, R.id.community_group_join_button).map { sheet.findViewById<View>(it) }
        val tops = fields.map(::topInWindow)
        assertEquals(tops.sorted().distinct(), tops)
        val join = fields.last()
        assertTrue(!join.isEnabled)
        touch(fields[1])
        val picture = Uri.parse("content://photos.example/picture/7")
        shadowOf(group.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(group).receiveResult(shadowOf(group).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        waitFor("the uploaded picture") { join.isEnabled }
        touch(join)
        waitFor("the toolbar's joined state") { "Joined" in texts(group) }
        waitFor("the group on home's profile") { findText(home.window.decorView, "Trail Notes")?.let { it.width > 0 } == true }

        val section = FlipboardManager.instance.user.getSection(id)
        assertTrue(SectionUpdater.refreshSection(section, false))
        waitFor("the refresh") { !section.inProgress.get() }
        assertTrue(section.meta.isMember)

        // Its header shows its picture's place; a finger on its metric bar's member count opens the members.
        val header = find(group.window.decorView, GroupHeaderView::class.java)!!
        assertTrue(header.backgroundImageView.height >= header.metricBar.height + header.titleTextView.height)
        val bar = header.metricBar
        waitFor("the member count") { bar.metricViews.containsKey("contributors") }
        // It lies below the toolbar, so a finger on it is not the back arrow's.
        val toolbar = find(group.window.decorView, FLToolbar::class.java)!!
        assertTrue(topInWindow(bar) >= topInWindow(toolbar) + toolbar.height && bar.metricViews.getValue("contributors").height > 0)
        touch(bar.metricViews.getValue("contributors"))
        val members = ShadowDialog.getLatestDialog().window!!.decorView
        // Tomas, the owner, is in both tabs (members and experts); each tab's load answers from the server, and its
        // rows are laid out on a later frame.
        waitFor("the members") {
            frame()
            "Nora Vale" in texts(members) && texts(members).count { it == "Tomas Reed" } >= 2
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, texts(members).count { it == "Tomas Reed" })
        assertEquals(1, texts(members).count { it == "Nora Vale" })
    }
}

/** The job: in a comment nora types "@tom", taps the suggested Tomas Reed and posts; the comment names him. */
@RunWith(RobolectricTestRunner::class)
class MentionTest : AppTest() {
    @Test
    fun aPickedMentionSuggestionIsPostedInTheComment() {
        val home = signedInHome()
        val section = FlipboardManager.instance.user.getSection("flipboard/topic/technology")
        assertTrue(SectionUpdater.refreshSection(section, false))
        waitFor("the topic's items") { section.items.isNotEmpty() }
        IntentLauncher.openComments(home, section, section.items.first { it.id == "tech-1" }, "layout_item", false, null)
        val comments = startNext()
        assertEquals(CommentsActivity::class.java, comments.javaClass)

        val input = comments.findViewById<FLMentionEditText>(flipboard.core.R.id.comments_input)
        input.requestFocus()
        // Typed as a keyboard does, into the field's own text (setText would drop the token watcher).
        input.text.append("Ask @to")
        waitFor("the suggestion") { input.adapter.count > 0 && (input.adapter.getItem(0) as flipboard.model.SearchResultItem).title == "Tomas Reed" }
        // One more letter starts a newer search; its answer waits on the main looper while the older row is picked.
        input.text.append("m")
        tap(shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.listView!!, "Tomas Reed")
        comments.findViewById<View>(flipboard.core.R.id.comments_input_fab).performClick()
        waitFor("the comment in the list") { texts(comments).any { it.startsWith("Ask Tomas Reed") } }
        assertTrue(texts(comments).toString(), texts(comments).any { it.trim() == "Ask Tomas Reed" })
        val held = FlipboardManager.instance.flapClient.client.commentary(listOf(section.items.first { it.id == "tech-1" }.itemActivityId), true)
                .toBlocking().single().items[0].commentary.single { it.type == "comment" }
        assertEquals("Ask Tomas Reed", held.text.trim())
    }
}

/** The job: nora flips on through the science topic on home; a page of science magazines to follow shows their names. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class FollowDiscoveryTest : AppTest() {
    @Test
    fun flippingOnInAWhitelistedTopicShowsMagazinesToFollow() {
        val root = signedInHome().window.decorView
        waitFor("the favorites") { "SCIENCE" in texts(find(root, SlidingTitleLayout::class.java)!!) }
        val pager = find(root, HomeCarouselViewPager::class.java)!!
        pager.setCurrentItem((pager.adapter as CarouselAdapter).indexOfSectionId("flipboard/topic/science"), false)
        idle()
        val flip = find((0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }, FlipView::class.java)!!
        waitFor("the follow page") {
            flip.nextPage()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            find(flip.currentView, FollowDiscoveryListView::class.java) != null
        }
        val list = find(flip.currentView, FollowDiscoveryListView::class.java)!!
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it is FollowDiscoveryItemView && it.isShown }
        val parts = listOf(R.id.follow_discovery_list_item_avatar, R.id.follow_discovery_list_item_title, R.id.follow_discovery_list_item_follow_button)
        assertTrue(rows.isNotEmpty() && rows.all { row -> parts.all { row.findViewById<View>(it).run { width > 0 && height > 0 } } })
        assertTrue(texts(list).toString(), "Night Sky" in texts(list))
    }
}
