package flipboard.gui.board

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.FLSearchEditText
import flipboard.gui.HomeCarouselViewPager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.AppTest
import flipboard.testing.find
import flipboard.testing.findText
import flipboard.testing.frame
import flipboard.testing.idle
import flipboard.testing.launch
import flipboard.testing.openProfileTab
import flipboard.testing.signedInHome
import flipboard.testing.startNext
import flipboard.testing.tap
import flipboard.testing.texts
import flipboard.testing.touch
import flipboard.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The jobs, on home's "Find your passion" page: nora searches for a topic, makes a board of one and
 * personalizes it with another topic; the profile tab then lists the board. Where topics are not
 * offered, she makes a board of her sources, and home moves to it.
 */
@RunWith(RobolectricTestRunner::class)
class BoardTest : AppTest() {
    @Test
    fun aBoardIsFoundCreatedAndPersonalized() {
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val home = signedInHome()
        val titleStrip = find(home.window.decorView, SlidingTitleLayout::class.java)!!
        waitFor("the carousel") { "Find your passion" in texts(titleStrip) }
        tap(titleStrip, "Find your passion")
        val boards = find(home.window.decorView, BoardsRecyclerView::class.java)!!
        waitFor("the recommended boards") { findText(boards, "Food") != null }
        assertEquals(true, boards.height > 0)

        home.findViewById<FLSearchEditText>(R.id.board_creator_input).setText("trav")
        waitFor("the search's rows") { findText(boards, "Travel") != null && findText(boards, "Food") == null }
        tap(boards, "Travel")

        // The new board is on home, and its personalizing sheet offers the topic's related ones.
        val sheet = home.bottomSheetLayout!!
        // The carousel scrolls to the new board, frame by frame, before the sheet shows.
        val pager = find(home.window.decorView, HomeCarouselViewPager::class.java)!!
        waitFor("the personalize sheet") { frame(); pager.computeScroll(); find(sheet, TopicPickerCloud::class.java)?.let { findText(it, "Food") } != null }
        tap(find(sheet, TopicPickerCloud::class.java)!!, "Food")
        // While the board's refresh arrives, the main thread is busy drawing, as on a device.
        val api = FlipboardManager.instance.flapClient.api
        val board = FlipboardManager.instance.user.findSection(api.getAllBoards().toBlocking().single().results.single().remoteid)!!
        board.messages.events().first { it is Section.ProgressEvent.Stopped }.subscribe {
            val busy = CountDownLatch(1)
            val until = System.currentTimeMillis() + 10_000
            Handler(Looper.getMainLooper()).postAtFrontOfQueue { busy.countDown(); while (board.inProgress.get() && System.currentTimeMillis() < until) Thread.sleep(10) }
            busy.await(10, TimeUnit.SECONDS)
        }
        sheet.findViewById<View>(R.id.topic_customize_done).performClick()
        waitFor("the board's topics") {
            api.getAllBoards().toBlocking().single().results.singleOrNull()?.subsections?.map { it.title } == listOf("Food")
        }
        waitFor("the board's refresh") { board.items.size == 10 && !board.inProgress.get() }
        idle()
        assertEquals(listOf<Throwable>(), crashes)
        // The profile tab lists the new board, the grid's last tile.
        openProfileTab(home)
        waitFor("the boards on the profile") { findText(home.window.decorView, "Smart Magazines") != null }
        val grid = generateSequence<View>(findText(home.window.decorView, "Smart Magazines")) { it.parent as? View }.filterIsInstance<RecyclerView>().first()
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        waitFor("the board on the profile") { findText(grid, "Travel")?.let { it.width > 0 } == true }

        // Where topics are not offered (a German phone), "Create a board" makes one of her sources; home moves to it.
        Locale.setDefault(Locale.GERMAN)
        val intl = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))
        val strip = find(intl.window.decorView, SlidingTitleLayout::class.java)!!
        waitFor("the carousel") { "Find your interests" in texts(strip) }
        tap(strip, "Find your interests")
        val custom = find(intl.window.decorView, BoardsRecyclerView::class.java)!!
        waitFor("the custom board row") { findText(custom, "Create a board") != null }
        tap(custom, "Create a board")
        val create = startNext()
        create.findViewById<EditText>(R.id.create_magazine_title).setText("Weekend")
        touch(create.findViewById(R.id.create_magazine_button))
        val sources = create.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
        waitFor("the sources") { findText(sources, "Science") != null }
        tap(sources, "Science")
        touch(create.findViewById(R.id.create_magazine_button))
        waitFor("the new board") { create.isFinishing }
        shadowOf(intl).receiveResult(shadowOf(intl).nextStartedActivityForResult.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        val weekend = api.getAllBoards().toBlocking().single().results.single { it.title == "Weekend" }.remoteid
        val intlPager = find(intl.window.decorView, HomeCarouselViewPager::class.java)!!
        val adapter = intlPager.adapter as CarouselAdapter
        waitFor("home on the new board") { frame(); intlPager.computeScroll(); intlPager.currentItem == adapter.indexOfSectionId(weekend, false) }
    }
}
