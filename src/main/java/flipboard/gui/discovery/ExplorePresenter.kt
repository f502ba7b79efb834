/*
 * Builds the explore screen. It inflates a layout, connects a tab strip and view pager to an
 * adapter, and fills the tabs from a cached remote content-guide JSON file. Updates to that file
 * are read and parsed on an IO thread, filtered, and then applied on the main thread for as long
 * as the activity's lifecycle allows. The adapter auto-scrolls while page 0 is showing or after
 * setTitle, and stops when the user leaves page 0 or on refresh. Tapping the search placeholder,
 * or arriving with a "search_text" extra, opens the search activity.
 */
package flipboard.gui.discovery

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ExploreViewPagerAdapter
import flipboard.gui.TitledView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.json.JsonUtil
import flipboard.model.CarouselCard
import flipboard.model.ConfigContentGuide
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.GuideSwitch
import flipboard.service.FlipboardManager
import flipboard.service.WatchedFile
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.ActivityTransformer
import flipboard.toolbox.DefaultSubscriber
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Func1
import rx.Observable

/**
 * An overview presenter controls the behavior of the overview View.
 */
class ExplorePresenter(private val activity: FlipboardActivity, private val parent: ViewGroup) : TitledView {
    /**
     * Assigned only inside the view getter, so setTitle and refresh throw
     * UninitializedPropertyAccessException if they run before view has been read.
     */
    lateinit private var exploreAdapter: ExploreViewPagerAdapter
    /**
     * -1 means no page has been selected yet, which keeps the first selection of a non-zero page
     * from calling stopScrolling.
     */
    private var lastPosition = -1

    /**
     * Every read inflates a fresh layout and replaces exploreAdapter with a new instance, so
     * callers should read it once and keep the result.
     */
    override val view: View get() {
        val v = activity.layoutInflater.inflate(R.layout.fragment_discovery, parent, false)
        val exploreTabLayout = v.findViewById(R.id.fragment_discovery_explore_tab) as TabLayout
        val exploreViewPager = v.findViewById(R.id.fragment_discovery_explore_view_pager) as ViewPager
        val searchBoxPlaceHolder = v.findViewById(R.id.search_box_place_holder) as TextView
        v.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return true
            }
        }) // consume touch events so they don't propagate further

        exploreAdapter = ExploreViewPagerAdapter(activity)

        exploreViewPager.adapter = exploreAdapter
        exploreTabLayout.setupWithViewPager(exploreViewPager)
        exploreViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // For example, selecting page 0 starts scrolling and moving from 0 to 2 stops it,
            // while moving from 2 to 1 does nothing because the previous page was not 0.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    exploreAdapter.startScrolling()
                } else if (lastPosition == 0) {
                    exploreAdapter.stopScrolling()
                }
                lastPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        val watchedFile = FlipboardManager.instanceStatic.getCachedRemoteFile("contentGuide.json")
        val configObserable = watchedFile.updates
                .observable()
                .observeOn(rx.schedulers.Schedulers.io())
                .map(object : Func1<WatchedFile, ConfigContentGuide> {
                    // Yields null when no local bytes exist. The filter below drops null guides
                    // and guides without sections, so onNext only ever sees a guide whose sections
                    // are set.
                    override fun call(configContentGuideWatchedFile: WatchedFile): ConfigContentGuide? {
                        val bytes = configContentGuideWatchedFile.readLocalBytes()
                        if (bytes != null) {
                            return JsonUtil.fromJson(bytes, ConfigContentGuide::class.java)
                        }
                        return null
                    }
                })
                .filter { guide -> guide != null && guide.sections != null }

                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .compose(ActivityTransformer.forActivity(activity))
        configObserable.subscribe(object : DefaultSubscriber<ConfigContentGuide>() {
            // Errors are ignored, so the tabs keep whatever content they last had.
            override fun onError(e: Throwable) {}

            override fun onNext(guide: ConfigContentGuide) {
                FlipboardManager.instanceStatic.selectCurrentEdition(guide.editions)

                // Spotlight cards are inserted at index 0 of tabItems, and a "new" group registers
                // that same list as a tab before filling it. Because the list is shared by
                // reference, the spotlight card sits first regardless of order. For example, the
                // sections [new A, spotlight S] give titles [A] and a tab holding [carousel of S,
                // switcher header, items of A].
                val folderListOfTabs = ArrayList<List<Any>>()
                val titles = ArrayList<String>()
                val tabItems = ArrayList<Any>()
                for (exploreTabOrSpotlight in guide.sections) {
                    if (exploreTabOrSpotlight.isGroup("exploreSpotlight")) {
                        val spotlightItems = exploreTabOrSpotlight.sections
                        if (spotlightItems != null && !spotlightItems.isEmpty()) {
                            val spotlightCard = CarouselCard()
                            spotlightCard.sections = spotlightItems
                            tabItems.add(0, spotlightCard)
                        }
                    } else if (exploreTabOrSpotlight.isGroup("new")) {
                        val exploreTabTitle = exploreTabOrSpotlight.title
                        titles.add(exploreTabTitle)
                        folderListOfTabs.add(tabItems)

                        tabItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))

                        val exploreContentItems = exploreTabOrSpotlight.sections
                        tabItems.addAll(ExploreViewPagerAdapter.buildDrawerItems(exploreContentItems))
                    } else if (!exploreTabOrSpotlight.isGroup("simplifiedui") && ViewUtils.isNotEmpty(exploreTabOrSpotlight.sections)) {
                        val exploreTabTitle = if (exploreTabOrSpotlight.title.isNullOrEmpty()) {
                            "..." // Show placeholder title when a tab's title is empty
                        } else {
                            exploreTabOrSpotlight.title
                        }
                        titles.add(exploreTabTitle)
                        folderListOfTabs.add(ExploreViewPagerAdapter.buildDrawerItems(exploreTabOrSpotlight.sections))
                    }
                }
                // The adapter's titles and tabs are replaced wholesale before notifying, so the
                // two lists stay the same length.
                exploreAdapter.titles = titles
                exploreAdapter.tabItems = folderListOfTabs
                exploreAdapter.notifyDataSetChanged()

                // Make sure the TabLayout is scrolled to the left.
                exploreTabLayout.scrollX = 0
            }
        })

        // force refresh guide cache now that the observable is listening
        watchedFile.reload()

        // The !! throws if the drawable cannot be loaded. Bounds must be set by hand because
        // setCompoundDrawables uses each drawable's existing bounds.
        val d = ResourcesCompat.getDrawable(activity.resources, R.drawable.tabbar_search, null)!!
        d.setColorFilter(ColorUtil.createColorFilter(activity, R.color.nav_gray))
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        searchBoxPlaceHolder.setCompoundDrawables(d, null, null, null)
        searchBoxPlaceHolder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startSearch(null)
            }
        })
        // A "search_text" extra opens search again every time view is built, since the intent is
        // not cleared.
        val intent = activity.intent
        if (intent.hasExtra("search_text")) {
            startSearch(intent.getStringExtra("search_text"))
        }
        return v
    }

    /**
     * The unread-indicator preference defaults to true, so the first call writes false and later
     * calls skip the write.
     */
    override fun setTitle(title: String) {
        exploreAdapter.startScrolling()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit()
        val prefs = FlipboardManager.instanceStatic.getDefaultPreferences()
        if (prefs.getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            val editor = FlipboardManager.instanceStatic.getDefaultPreferences().edit()
            editor.putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false)
            editor.apply()
        }
    }

    override fun refresh() {
        exploreAdapter.stopScrolling()
    }

    /**
     * A null or empty query opens search without an extra. Passing zeros to
     * overridePendingTransition turns off the transition animation.
     */
    fun startSearch(query: String?) {
        val intent = Intent(activity, SearchPhoneActivity::class.java)
        if (query != null && !query.isEmpty()) {
            intent.putExtra("search_text", query)
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
