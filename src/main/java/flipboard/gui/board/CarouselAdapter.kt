/*
 * Backs the home carousel's horizontal ViewPager with a page for the user's cover stories, one
 * page per favorite section passed to setFavorites, and a trailing footer page that hosts a
 * BoardCreator. instantiateItem builds each page lazily, wrapping every section's
 * SectionViewController in a pull-to-refresh layout, and destroyItem tears it down. After each
 * rebuild of the page list, getItemPosition maps the surviving views onto the new list. The same
 * object also listens to pager scrolling, which drives the sliding title strip and the footer's
 * transition, and it supplies that strip's titles, images and widths.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipPageUtils
import flipboard.flip.FlipView
import flipboard.gui.PullToRefreshLayout
import flipboard.gui.getDimension
import flipboard.gui.section.SectionViewController
import flipboard.io.FavoriteSections
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Utils
import flipboard.toolbox.observeOnMain
import flipboard.util.ErrorReporter
import flipboard.util.Log
import flipboard.util.bindTo
import java.util.concurrent.TimeUnit

/** Debug log of the home carousel; off unless enabled in the log settings. */
private val log: Log = Log.getLog("carousel")

/**
 * The onSectionOpenListener callback receives bias 1 whenever a section's flip view settles on its
 * first page, and the raw flip progress while moving to or from it.
 */
internal class CarouselAdapter
	(private val activity: FlipboardActivity,
	 viewPager: ViewPager,
	 private val slidingTitleLayout: SlidingTitleLayout,
	 private val onScrollPositionChanged: (Float) -> Unit,
	 private var onCreateBoardClickListener: (topicInfo: TopicInfo?) -> Unit,
	 private val onSectionOpenListener: (section: Section, bias: Float) -> Unit) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.SlidingElements {


	// onPageSelected updates this, and instantiateItem passes whether the new page's position
	// equals it into the new SectionViewController.
	internal var selectedPosition: Int = 0

	// Also hands the page's flip view to the activity.
	internal var currentPage: SectionViewController? = null
		set(value) {
			field = value
			// A null page clears the activity's flip view as well.
			activity.flipView = value?.flipView
		}

	// The message lambda runs only when the carousel log is enabled, and the tag gains the log's
	// name unless this log is the main one.
	private inline fun logDebug(message: () -> String) {
		if (log.isEnabled) {
			val tag = if (log == Log.main) Log.tag else Log.tag + ": " + log.name
			android.util.Log.d(tag, message())
		}
	}

	// Remote ids of the favorites from the last setFavorites call, excluding cover stories, used
	// to filter section-title events.
	private val remoteIds: MutableList<String> = mutableListOf()
	// The footer's BoardCreator while its page is instantiated: instantiateItem sets it,
	// destroyItem clears it, and every scroll callback reads it.
	internal var headerPage: BoardCreator? = null

	// setFavorites builds it as cover stories, then the favorites in order, then one FooterPage,
	// and replaces the whole list on each call.
	internal var pages: MutableList<CarouselPage> = mutableListOf()

	// Views by adapter position, kept in step with the pages in `getItemPosition`.
	private val activeViews: SparseArray<View> = SparseArray()

	// A position paired with a saved Bundle, handed to that page's setupSection.
	internal var pendingState: Pair<Int, Bundle>? = null
	// setFavorites posts and clears these only when it gets a non-empty list, so an empty list
	// leaves them waiting.
	internal var pendingActions: List<() -> Unit> = emptyList()
	// setFavorites sets this once a non-empty list arrives, and nothing in this class resets it.
	internal var hasPendingUpdate: Boolean = false

	// These two pixel sizes are added together to give the top offset of every pull-to-refresh
	// spinner.
	internal val headerBottomMargin: Int by activity.getDimension(R.dimen.home_carousel_header_bottom_margin)
	internal val titleBarHeight: Int by activity.getDimension(R.dimen.home_carousel_title_bar_height)


	init {
		slidingTitleLayout.setPager(viewPager)
		// Up to two pages on each side stay alive, so destroyItem runs only for pages further away
		// than that.
		viewPager.offscreenPageLimit = 2
		viewPager.addOnPageChangeListener(this)

		// An empty list leaves the pager with just [cover stories, footer] until favorites arrive.
		setFavorites(listOf())


		// A title change for a current favorite rebuilds the title strip; debounce merges bursts
		// within 200 ms into one redraw on the main thread, tied to the activity's lifetime.
		sectionTitleBus.events()
				.filter { remoteIds.contains(it.remoteid) }
				.debounce(200L, TimeUnit.MILLISECONDS)
				.observeOnMain()
				.doOnNext { slidingTitleLayout.setElements(this) }
				.bindTo(activity)
				.subscribe()

		// On the first DESTROY event, every section controller still held by a page is destroyed,
		// and take(1) then ends the stream.
		activity.lifecycleEvents()
				.filter { it == FlipboardActivity.LifecycleEvent.DESTROY }
				.doOnNext {
					for (page in pages) {
						if (page is CarouselPage.SectionCarouselPage) {
							page.controller?.destroy()
						}
					}
				}
				.take(1)
				.single()
				.subscribe()
	}

	// Rebuilds the page list from scratch; for example, favorites A and B give [cover(0), A(1),
	// B(2), footer(3)] with count 4. Existing views are kept here, and notifyDataSetChanged makes
	// the pager call getItemPosition on each one, which re-links it to the new pages by remote id.
	internal fun setFavorites(sectionList: List<Section>) {
		logDebug { "[setFavorites] ${sectionList.map { it.displayTitle }}" }

		val newPages: MutableList<CarouselPage> = mutableListOf()
		val coverStories = FlipboardManager.instance.user.coverStories
		newPages.add(CarouselPage.SectionCarouselPage(0, coverStories))

		sectionList.forEach { section ->
			newPages.add(CarouselPage.SectionCarouselPage(newPages.size, section))
		}

		remoteIds.clear()
		remoteIds.addAll(sectionList.map { it.tocSection.remoteid })

		// The footer's position equals the number of section pages, which makes it the last index.
		newPages.add(CarouselPage.FooterPage(newPages.size))

		pages = newPages
		logDebug { "               -> $newPages" }

		slidingTitleLayout.setElements(this)
		// activeViews is cleared before notifyDataSetChanged, and getItemPosition then refills it
		// at the new positions of the views that survive.
		activeViews.clear()
		notifyDataSetChanged()

		if (sectionList.isNotEmpty()) {

			// The queued actions are copied to a local and posted through FlipboardManager instead
			// of running inline, and the field is reset at once so that later additions wait for
			// the next non-empty call.
			val localPending = pendingActions
			FlipboardManager.instance.post { localPending.forEach { it() } }
			pendingActions = emptyList()
			hasPendingUpdate = true
		}
	}

	override fun getCount(): Int = pages.size

	// Each view is tagged with its CarouselPage so that destroyItem and getItemPosition can find
	// the page again, and the view itself is returned as the key object that isViewFromObject
	// compares.
	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val page = pages[position]

		val view: View = when (page) {
			is CarouselPage.FooterPage -> {
				// Each footer instantiation creates a fresh BoardCreator and makes it the
				// headerPage that onPageScrolled animates.
				val boardCreator = BoardCreator(activity, onCreateBoardClickListener)
				val layout = FrameLayout(container.context)
				layout.tag = page
				layout.addView(boardCreator.contentView)
				container.addView(layout)
				headerPage = boardCreator
				layout

			}
			is CarouselPage.SectionCarouselPage -> {
				val controller = SectionViewController("home_carousel", true, page.section, null, false, false, true, true, selectedPosition == position, { activity })
				page.controller = controller

				val pullRefresh = PullToRefreshLayout(container.context)
				pullRefresh.tag = page
				pullRefresh.addView(controller.contentView)
				// The spinner starts below the header margin plus the title bar and ends a further
				// pull_to_refresh_offset lower.
				val initialOffset = headerBottomMargin + titleBarHeight
				pullRefresh.setProgressOffsets(initialOffset, initialOffset + activity.resources
						.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset))
				pullRefresh.setColorSchemeResources(R.color.brand_red)

				pullRefresh.setOnRefreshListener(RefreshListener(page = page, layout = pullRefresh))

				// Progress of refreshes only; a load-more (endsUpdate) leaves the spinner alone.
				page.section.messages.events()
						.bindTo(pullRefresh)
						.filter { !it.endsUpdate }
						.observeOnMain()
						.subscribe(SectionEventSubscriber<Any?>(pullRefresh))

				container.addView(pullRefresh)

				// bias snaps to 0 or 1 when within 0.001 of either end. When currentSection is 0
				// the value is forwarded as is, and when sectionUri is 0 it is inverted; for
				// example, 0.3 in the second case reaches the listener as 0.7.
				controller.flipView.addFlipListener(object : FlipView.FlipProgressListener {
					override fun onPageFlip(bias: Float, sectionUri: Int, currentSection: Int) {
						var bias = bias
						if (bias < 0.001) {
							bias = 0f
						} else if (bias > 0.999) {
							bias = 1f
						}
						if (currentSection == 0) {
							onSectionOpenListener(page.section, bias)
						} else if (sectionUri == 0) {
							onSectionOpenListener(page.section, 1 - bias)
						}

					}
				})

				// A settled (non-paging) selection of page 0 reports bias 1, and currentPage holds
				// this controller only while its flip view is past page 0.
				controller.flipView.addPageChangeListener(object : FlipView.PageChangeListener {
					override fun onPageSelected(position: Int, paging: Boolean) {
						if (!paging && position == 0) onSectionOpenListener(page.section, 1f)
						currentPage = if (position > 0) controller else null
					}
				})
				controller.flipView.setBlockParentTouchesAfterFirstPage(true)

				// A pending state is used once, and only by the page it was saved for.
				val savedState = this.pendingState?.takeIf { it.first == position }?.let {
					this.pendingState = null
					it.second
				}
				controller.setupSection(savedState)
				pullRefresh
			}
		}

		logDebug { "[instantiateItem] $page : NEW (added at $position)" }
		activeViews.put(position, view)

		return view
	}

	// If the destroyed controller is currentPage, the listener first gets bias 1 and currentPage,
	// along with the activity's flipView, is cleared; only then is the controller destroyed and
	// detached from the tagged page.
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		activeViews.remove(position)

		val view = obj as View
		view.clearAnimation()
		container.removeView(view)
		val page = view.tag

		logDebug { "[destroyItem] $page : DESTROYED (was at $position)" }

		when (page) {
			is CarouselPage.FooterPage -> {
				headerPage = null
			}
			is CarouselPage.SectionCarouselPage -> {
				if (currentPage == page.controller) {
					onSectionOpenListener(page.section, 1f)
					currentPage = null
				}
				page.controller?.destroy()
				page.controller = null
			}
		}

		// This also drops any children still animating out of the container.
		container.clearDisappearingChildren()
	}

	// The pager calls this for each live view after notifyDataSetChanged. For example, going from
	// [cover, A, B, footer] to [cover, B, footer] makes A's view return POSITION_NONE, so it gets
	// destroyed; B's view moves from 2 to 1 and the footer from 3 to 2, and activeViews holds both
	// at their new keys.
	override fun getItemPosition(obj: Any): Int {
		val taggedPage = (obj as View).tag as CarouselPage
		return when (taggedPage) {
			is CarouselPage.FooterPage -> {
				val once = count - 1
				activeViews.put(once, obj)
				if (taggedPage.position != once) {
					logDebug { "[getItemPosition] $taggedPage : ${taggedPage.position} -> $once" }
					taggedPage.position = once
					once
				} else {
					logDebug { "[getItemPosition] $taggedPage : UNCHANGED" }
					POSITION_UNCHANGED
				}
			}
			is CarouselPage.SectionCarouselPage -> {
				val candidate = taggedPage
				val index = indexOfSectionId(candidate.section.tocSection.remoteid, shouldThrowIfNotFound = false)
				if (index == POSITION_NONE) {
					logDebug { "[getItemPosition] $taggedPage : REMOVED" }
					POSITION_NONE
				} else {
					activeViews.put(index, obj)
					// The cast holds because indexOfSectionId matches only section pages.
					val visiblePage = pages[index] as CarouselPage.SectionCarouselPage

					// Update the controller if page data isn't in sync
					if (visiblePage !== taggedPage) {
						// setFavorites creates new page objects on every call, while the view's
						// tag keeps the old object, whose position is updated below.
						visiblePage.controller = candidate.controller
					}

					if (taggedPage.position != index) {
						logDebug { "[getItemPosition] $taggedPage : ${taggedPage.position} -> $index" }
						taggedPage.position = index
						index
					} else {
						logDebug { "[getItemPosition] $taggedPage : UNCHANGED" }
						POSITION_UNCHANGED
					}
				}
			}
		}
	}

	fun getSection(position: Int): Section? = (pages[position] as? CarouselPage.SectionCarouselPage)?.section

	// Does a linear scan that returns the first matching section page, and cover stories at index
	// 0 can match too. If nothing matches and the flag is true, it passes a RuntimeException along
	// with the current pages to ErrorReporter.report; either way it returns POSITION_NONE.
	fun indexOfSectionId(sectionId: String, shouldThrowIfNotFound: Boolean = true): Int {
		pages.forEachIndexed { index, page ->
			if (page is CarouselPage.SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
				return index
			}
		}

		if (shouldThrowIfNotFound) {
			ErrorReporter.report(RuntimeException("Section not found in Home Carousel"), "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FavoriteSections.getPreferences()}")
		}

		return PagerAdapter.POSITION_NONE
	}

	// Unlike getSection, which needs an index inside pages, getOrNull lets an out-of-range
	// position return null.
	fun getPage(position: Int): SectionViewController? = (pages.getOrNull(position) as? CarouselPage.SectionCarouselPage)?.controller

	// boardsEndOffset is the last section index, count - 2. With [cover, A, footer] at position 1
	// and offset 0.4, the start is 1.4 and the end is 1, so overscroll is 0.4 and progress is
	// clamp(1.4 + 1 - 2) = 0.4; both stay at 0 until scrolling goes past the last section. With no
	// footer built, the scale defaults to 1 and the offset to 0.
	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
		val boardsStartOffset = position + positionOffset
		val boardsEndOffset = count - 1 - HEADER_INDICES

		var overscroll = if (boardsStartOffset > boardsEndOffset) boardsStartOffset - boardsEndOffset else 0f
		slidingTitleLayout.applyScroll(overscroll, headerPage?.titleScale ?: 1f, headerPage?.titleOffset ?: 0f)
		onScrollPositionChanged(overscroll)
		val progress = Utils.clampFloat(boardsStartOffset + 1 - (count - 1), 0f, 1f)

		headerPage?.updateTransition(progress)
	}

	override fun onPageScrollStateChanged(state: Int) {}

	// The old page's current flip page is made inactive before the new one is made active, and
	// getOrNull covers an old index beyond a shrunk list.
	override fun onPageSelected(index: Int) {
		val previousPage = pages.getOrNull(selectedPosition)
		if (previousPage is CarouselPage.SectionCarouselPage) {
			FlipPageUtils.setPageActive(previousPage.controller?.flipView?.currentView, false)
		}

		this.selectedPosition = index

		val selectedPage = pages.getOrNull(index)
		if (selectedPage is CarouselPage.SectionCarouselPage) {
			FlipPageUtils.setPageActive(selectedPage.controller?.flipView?.currentView, true)
		}
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

	// Only the last position, the footer, gets auto width, and isHidden hides it from the strip
	// when the topic locale is supported.
	override fun isAutoWidth(position: Int) = position.isLastPosition

	override fun isHidden(position: Int) = FlipboardManager.instance.isTopicLocaleSupported && position.isLastPosition

	override fun getImage(position: Int): Image? = (pages[position] as? CarouselPage.SectionCarouselPage)?.section?.meta?.mastheadLogoDark

	override fun getTitle(position: Int): CharSequence =
			when (val page = pages[position]) {
				is CarouselPage.FooterPage -> {
					val id = if (FlipboardManager.instance.isTopicLocaleSupported) {
						R.string.find_your_passion_title
					} else {
						R.string.find_your_passion_title_intl
					}
					FlipboardManager.instance.appContext.getString(id)
				}
				is CarouselPage.SectionCarouselPage -> {
					val title = page.section.displayTitle
					// Section titles are upper-cased, and a null title falls back to a fixed
					// placeholder.
					title?.toUpperCase() ?: "\u2026"
				}
			}

	override fun getElementCount(): Int = count

	// Follows the current size of pages, so it tracks the footer after each setFavorites.
	private val Int.isLastPosition: Boolean get() = this == count - 1

	companion object {
		/**
		 * onPageScrolled subtracts this together with 1 from count.
		 */
		private const val HEADER_INDICES = 1f
	}
}
