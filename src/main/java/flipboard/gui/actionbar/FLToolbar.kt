/*
 * Provides an Android toolbar that builds its own title, follow button and loading spinner from a
 * bit-flag attribute, draws an optional bottom divider, and tints every menu icon to one of three
 * styles (regular, inverted, tablet footer). Construction runs in a fixed order:
 * createThemedContext picks a theme from the layout attributes, applyAttributes copies them into
 * fields, and initViews adds the child views and then calls updateNavigationState. Every menu
 * click goes through one fixed listener that offers it to a stack of listeners added by
 * addMenuItemListener. setupMenu fills the menu with social actions for a feed item, removes the
 * ones the item cannot support, and stacks a handler for them. The inverted and tabletFooter flags
 * are shared by all the tinting and coloring paths.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SettingsActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SocialFormatter
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.Utils
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.ViewUtils
import flipboard.util.isImageSaveAllowed
import flipboard.util.ShareHelper
import flipboard.util.ContextUtil
import flipboard.util.TypefaceSpan
import flipboard.gui.section.SectionNavigator
import java.util.ArrayList

class FLToolbar : Toolbar {
    /**
     * Color comes from dividerColor through updateDividerPaint; dispatchDraw uses this paint to
     * draw the divider.
     */
    private val dividerPaint = Paint()

    private var dividerColor: Int = 0

    /**
     * Layout params for views passed to setCustomTitleView: wrap width, full toolbar height,
     * centered.
     */
    private val defaultMenuItemTitleBar = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
    /**
     * Newest listener is at index 0, because addMenuItemListener inserts at the front.
     */
    private var menuItemListeners: MutableList<Toolbar.OnMenuItemClickListener> = ArrayList()
    /**
     * Keeps the observer built by the latest setupMenu call.
     */
    private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null
    private var customTitleView: View? = null
    private var dividerHeight = 1
    /**
     * Subtitles are ignored: both setters do nothing and getSubtitle always returns null.
     */
    override fun setSubtitle(i: Int) {
        return
    }

    override fun setSubtitle(subtitle: CharSequence) {
        return
    }

    override fun getSubtitle(): CharSequence? = null
    /**
     * Bit flags read from the contentViews attribute; initViews decodes them. Stays 0 when the
     * context-only constructor is used, so no child views are added.
     */
    private var contentViews: Int = 0
    private var titleText: String? = null
    /**
     * Assigning this alone does not change the navigation icon; only updateNavigationState, called
     * from initViews and configure, acts on it.
     */
    var homeEnabled: Boolean = false
    var dividerEnabled: Boolean = false
        set(value) {
            field = value
            updateDividerPaint()
        }
    private var showFlipboardLogo: Boolean = false
    /**
     * Read whenever colors are chosen. Changing it later does not restyle views that already
     * exist.
     */
    var inverted: Boolean = false
    private var tabletFooter: Boolean = false
    /**
     * Horizontal gap in pixels left at each end of the divider. It can be overridden by the
     * dividerInsets attribute.
     */
    private var dividerInsets: Int = context.resources.getDimensionPixelSize(R.dimen.container_margin)
    override fun setSubtitleTextColor(i: Int) {}
    /**
     * Null when the contentViews flags did not include the title, because titleTextView is then
     * never created.
     */
    override fun getTitle(): CharSequence? = titleTextView?.text
    private val defaultDividerColor: Int
        get() = ViewUtils.getColor(context, if (inverted) R.color.separator_inverted else R.color.separator)
    /**
     * Only this exact instance gets past the setOnMenuItemClickListener override.
     */
    private val defaultMenuClickListener: Toolbar.OnMenuItemClickListener = getMenuClickListener()
    private var loadingIndicator: FLBusyView? = null
    @JvmField
    var titleTextView: FLTextView? = null
    var followButton: FollowButton? = null
        private set

    /**
     * An extra view the owner adds to the toolbar (e.g. a join button), kept so a reused toolbar
     * keeps it.
     */
    var textView: TextView? = null

    /**
     * Used for both the width and the height of the loading indicator.
     */
    private var busyViewSize: Int by LazyProperty { context.resources.getDimensionPixelSize(R.dimen.action_bar_height) }
        private set

    constructor(context: Context) : super(context) {
        initViews()
    }

    /**
     * The superclass receives a themed wrapper context, so children inflated or created with this
     * context get the regular, inverted or footer style.
     */
    constructor(context: Context, attrs: AttributeSet) : super(createThemedContext(context, attrs, 0), attrs) {
        applyAttributes(attrs)
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(createThemedContext(context, attrs, defStyle), attrs, defStyle) {
        applyAttributes(attrs)
        initViews()
    }

    /**
     * The any() call stops at the first listener that returns true. A newer listener can therefore
     * take over an item id that an older one also handles.
     */
    private fun getMenuClickListener(): Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        // Offers the click to the added listeners, the most recently added first
        menuItemListeners.any { it.onMenuItemClick(item) }
    }

    /**
     * Each read falls back to the field's current value, so a missing attribute keeps the default
     * declared on the field.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        try {
            homeEnabled = typedArray.getBoolean(R.styleable.FLToolbar_homeEnabled, homeEnabled)
            showFlipboardLogo = typedArray.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
            inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, inverted)
            tabletFooter = typedArray.getBoolean(R.styleable.FLToolbar_tabletFooter, tabletFooter)
            titleText = typedArray.getString(R.styleable.FLToolbar_titleText) ?: titleText
            contentViews = typedArray.getInt(R.styleable.FLToolbar_contentViews, contentViews)
            // This setter runs before dividerColor is read on the next line, so initViews calls
            // updateDividerPaint again once the color is known.
            dividerEnabled = typedArray.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled)
            dividerColor = typedArray.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
            dividerInsets = typedArray.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)

        } finally {
            // TypedArrays are pooled, so it is released even when a read throws.
            typedArray.recycle()
        }
    }

    private fun initViews() {
        setOnMenuItemClickListener(defaultMenuClickListener)
        updateNavigationState()
        // contentViews flags: 1 = title, 2 = follow button, 4 = loading indicator
        val showFollowButton = (contentViews and 2) == 2
        val showTitle = (contentViews and 1) == 1
        val showLoadingIndicator = (contentViews and 4) == 4

        // The start inset is reused as top and bottom margin for the spinner below.
        val insetStart = contentInsetStart

        // Added only when the flag is set and FlipboardManager does not ask to hide follow
        // buttons.
        if (showFollowButton && !FlipboardManager.requireInstance().shouldHideFollowButtons()) {
            val followButton = FollowButton(ContextUtil.getActivity(this))
            followButton.setInverted(inverted)
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END)
            lp.marginEnd = resources.getDimensionPixelSize(R.dimen.spacing_12)
            addView(followButton, lp)
            this.followButton = followButton
        }
        if (showLoadingIndicator) {
            val busyView = FLBusyView(ContextUtil.getActivity(this))
            // The spinner starts hidden. Callers reach it through getLoadingIndicator and show it
            // themselves.
            busyView.visibility = View.GONE
            busyView.id = R.id.loading_indicator_spinner
            val lp = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER_VERTICAL or Gravity.START)
            lp.setMargins(0, insetStart, 0, insetStart)
            addView(busyView, lp)
            loadingIndicator = busyView
        }

        if (showTitle) {
            val titleView = FLTextView(context)
            titleView.setTextColor(ViewUtils.getColor(context, if (inverted) R.color.white else R.color.true_black))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.header_title_fltoolbar))
            titleView.maxLines = 2
            // Skipped in the layout editor preview, where FlipboardManager is not set up.
            if (!isInEditMode) {
                titleView.typeface = FlipboardManager.requireInstance().getTitleTypeface()
            }
            // Text shrinks in 1-pixel steps from header_title_fltoolbar down to
            // header_title_fltoolbar_min to fit two lines. The trailing 0 is
            // TypedValue.COMPLEX_UNIT_PX.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView,
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min),
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar),
                    1, 0)
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            addView(titleView, lp)
            this.titleTextView = titleView
            // Applies the titleText attribute, or null, once the view exists; setTitle does
            // nothing before that.
            setTitle(titleText)
        }

        followButton?.setInverted(inverted)
        titleTextView?.setTextColor(ViewUtils.getColor(context, if (inverted) R.color.white else R.color.true_black))
        // A dividerColor of -1 is replaced by the default separator color, which depends on
        // inverted.
        if (dividerColor == -1) dividerColor = defaultDividerColor
        if (dividerEnabled)
            updateDividerPaint()

        // Base listener for the Home, report-bug and debug-settings items. Because it is added
        // here, it ends up behind any listener added later, such as the one from setupMenu.
        addMenuItemListener(Toolbar.OnMenuItemClickListener { menuItem ->
            val itemId = menuItem.itemId
            if (itemId == android.R.id.home) {
                ContextUtil.getActivity(this).navigateUp()
                // Handled
                return@OnMenuItemClickListener true
            } else if (itemId == R.id.debug_report_bug) {
                ContextUtil.getActivity(this).reportIssue(null, null)
                return@OnMenuItemClickListener true
            } else if (itemId == R.id.debug_settings) {
                ContextUtil.getActivity(this).startActivity(Intent(ContextUtil.getActivity(this), SettingsActivity::class.java))
                return@OnMenuItemClickListener true
            }
            // Not handled
            false
        })
    }

    private fun updateNavigationState() {
        if (homeEnabled) {
            val backArrow = ViewUtils.getDrawable(context, R.drawable.ic_arrow_back)
            val color = if (inverted) Color.WHITE else Color.BLACK
            // From Lollipop on, ColorUtil.tintDrawable's result is used. Older versions mutate the
            // drawable first, so the color filter does not change other uses of the same resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNavigationIcon(ColorUtil.tintDrawable(backArrow, color))
            } else {
                backArrow.mutate().colorFilter = ColorUtil.colorFilterFor(color)
                setNavigationIcon(backArrow)
            }
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { ContextUtil.getActivity(this).navigateUp() }
        } else {
            // Removes the back arrow when home is disabled, including one left by an earlier
            // configure call.
            navigationIcon = null
        }

        if (showFlipboardLogo) {
            // Set up flipboard up link
            val upView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val upTextView = upView.findViewById<View>(R.id.toolbar_up_text) as FLTextView
            val readMoreText = resources.getString(R.string.read_more_on_flipboard)
            // Finds the brand word without regard to case. For example, "Read more on Flipboard"
            // gives index 13, so the brand typeface spans characters 13 to 22.
            val lowercaseBrandPosition = readMoreText.toLowerCase().indexOf("flipboard")
            if (lowercaseBrandPosition >= 0) {
                val ss = SpannableString(readMoreText)
                val typeface = FlipboardManager.requireInstance().getBrandTypeface()
                ss.setSpan(TypefaceSpan(typeface), lowercaseBrandPosition,
                        lowercaseBrandPosition + "flipboard".length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                upTextView.text = ss
            } else {
                upTextView.text = readMoreText
            }
            upTextView.maxLines = 2

            upTextView.setTextColor(if (inverted) Color.WHITE else Color.BLACK)

            // usagePartnerId is read when the view is clicked, so the value from the latest
            // configure call is used.
            upView.setOnClickListener {
                val intent = ContextUtil.getActivity(this).createNavigationIntent("single_item_back")
                intent.putExtra("usage_partner_id", usagePartnerId)
                ContextUtil.getActivity(this).launchActivity(intent)
            }

            // Replaces any earlier custom title view, so repeated configure calls leave only the
            // newest up view.
            addCustomTitleView(upView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            upButton = upView
            // With the up link taking the title area, the like item is dropped and the rest go to
            // the overflow menu.
            removeDuplicateMenuItems()
        } else {
            // Clears the standard Toolbar logo. A custom title view added earlier stays in place.
            logo = null
        }
    }

    private var usagePartnerId: String? = null

    /**
     * The "read more on Flipboard" view that configure adds as the up action; null without it.
     * Screens that put their own back button there remove it and clear this.
     */
    var upButton: View? = null

    fun hasUpButton(): Boolean = upButton != null

    /**
     * Tints the menu icons again, after items were added or changed.
     */
    fun refreshMenu() {
        tintMenuIcons()
    }

    /**
     * Adds the items of a menu resource, with icons tinted to the toolbar's style.
     */
    fun loadMenu(menuRes: Int) {
        inflateMenu(menuRes)
        tintMenuIcons()
    }

    fun hasLoadingIndicator(): Boolean = loadingIndicator != null
    /**
     * The built-in title view wins over a custom one when both exist.
     */
    fun getTitleView(): View? = titleTextView ?: customTitleView

    fun setCustomTitleView(id: Int) {
        val view = LayoutInflater.from(context).inflate(id, this, false)
        addCustomTitleView(view, defaultMenuItemTitleBar)
    }

    /**
     * Removing the previous view first keeps at most one custom title view in the toolbar.
     */
    private fun addCustomTitleView(titleView: View, lp: Toolbar.LayoutParams) {
        val customTitleView = customTitleView
        if (customTitleView != null) {
            removeView(customTitleView)
        }

        this.customTitleView = null
        this.customTitleView = titleView
        addView(titleView, lp)
    }

    /**
     * Throws unless contentViews included the loading flag (4). Callers should check
     * hasLoadingIndicator first.
     */
    fun getLoadingIndicator(): FLBusyView? {
        if (hasLoadingIndicator().not()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator
    }

    /**
     * The only public way to reapply homeEnabled and showFlipboardLogo once the toolbar has been
     * built.
     */
    fun configure(showHomeButton: Boolean, showFlipboardLogo: Boolean, usagePartnerId: String?) {
        this.homeEnabled = showHomeButton
        this.showFlipboardLogo = showFlipboardLogo
        this.usagePartnerId = usagePartnerId
        updateNavigationState()
    }

    /**
     * Every inflation, including one by Toolbar callers, is followed by a tint pass.
     */
    override fun inflateMenu(i: Int) {
        super.inflateMenu(i)
        tintMenuIcons()
    }

    /**
     * Toggles the visibility of a menu item, and tints its icon when it becomes visible.
     */
    fun setMenuItemVisible(id: Int, visible: Boolean) {
        val menuItem = menu.findItem(id)
        // Nothing happens for unknown ids or when the visibility is already as requested.
        if (menuItem != null && menuItem.isVisible != visible) {
            menuItem.isVisible = visible
            // Tint icon, but only if it is visible
            if (visible && menuItem.itemId != MENU_ITEM_FLIP_COMPOSE
                    && !(menuItem.itemId == MENU_ITEM_LIKE && menuItem.isChecked)) {
                val drawable = menuItem.icon
                if (drawable != null) {
                    // tabletFooter takes precedence over inverted: a footer toolbar that is also
                    // inverted gets nav_gray, not white.
                    val color = if (tabletFooter) {
                        ViewUtils.getColor(context, R.color.nav_gray)
                    } else if (inverted) {
                        Color.WHITE
                    } else {
                        Color.BLACK
                    }
                    menuItem.icon = ColorUtil.tintDrawable(drawable, color)
                }
            }
        }
    }

    fun setMenuItemTitle(id: Int, title: String) {
        // An id that is not in the menu is ignored.
        val menuItem = menu.findItem(id)
        if (menuItem != null) {
            menuItem.title = title
        }
    }

    private fun removeDuplicateMenuItems() {
        val menu = menu
        // Runs before the loop, so the item count covers only the remaining items.
        menu.removeItem(MENU_ITEM_LIKE)
        val size = menu.size()
        for (i in 0..size - 1) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Sets the visibility of the follow button, if there is one.
     */
    fun setFollowButtonVisibility(i: Int) {
        if (followButton != null) {
            followButton!!.setVisibility(i)
        }
    }

    /**
     * Tints the menu icons to match the toolbar style.
     */
    fun tintMenuIcons() {
        val menu = menu
        val size = menu.size()
        for (i in 0..size - 1) {
            val menuItem = menu.getItem(i)
            // Uses the same exclusions and the same color order as setMenuItemVisible, but for
            // every item regardless of visibility.
            if (menuItem.itemId != MENU_ITEM_FLIP_COMPOSE && !(menuItem.itemId == MENU_ITEM_LIKE && menuItem.isChecked)) {
                val drawable = menuItem.icon
                if (drawable != null) {
                    val color = if (tabletFooter) {
                        ViewUtils.getColor(context, R.color.nav_gray)
                    } else if (inverted) {
                        Color.WHITE
                    } else {
                        Color.BLACK
                    }
                    menuItem.icon = ColorUtil.tintDrawable(drawable, color)
                }
            }
        }
    }

    override fun setTitle(resId: Int) = setTitle(resources.getString(resId))
    override fun setTitle(title: CharSequence?) {
        // Has no effect when the toolbar was built without the title flag.
        titleTextView?.text = title
    }

    private fun updateDividerPaint() {
        // invalidate schedules a redraw so the new color shows.
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * The divider is drawn after the children, so it sits on top of them along the bottom edge.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // Scroll offsets keep the divider fixed to the visible area. Example: width 1080,
            // insets 48, height 168, no padding, no scroll gives a rectangle from x 48 to 1032 and
            // y 167 to 168.
            val dividerX = scrollX + dividerInsets
            val dividerY = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect(dividerX.toFloat(),
                    dividerY.toFloat(),
                    (width + scrollX - dividerInsets).toFloat(),
                    dividerY + dividerHeight.toFloat(),
                    dividerPaint
            )
        }
    }

    /**
     * Adds the social_actions items on top of whatever the menu already holds, then removes those
     * the item cannot support. Each call also stacks another MenuItemHandler in front of the
     * existing listeners.
     */
    fun setupMenu(section: Section, feedItem: FeedItem, isAuthorRow: Boolean, rootItem: FeedItem, navFrom: String, showHideItem: Boolean) {
        val likeService = FlipboardManager.requireInstance().getConfigService("flipboard")
        val observer = CommentaryObserver(this, likeService)
        commentaryObserver = observer

        FlipboardManager.requireInstance().getUser()
        User.refresh()

        val menu = menu
        ContextUtil.getActivity(this).menuInflater.inflate(R.menu.social_actions, menu)
        // The social share entry takes its title and icon from the "flipboard" config service.
        if (rootItem.canShare(likeService)) {
            menu.findItem(MENU_ITEM_SHARE_SOCIAL)
                    .setTitle(Utils.capitalize(likeService.singularShareItemString()))
                    .setIcon(ShareHelper.getShareIcon(likeService))
        } else {
            menu.removeItem(MENU_ITEM_SHARE_SOCIAL)
        }

        if (!rootItem.canShareLink) {
            menu.removeItem(MENU_ITEM_SHARE_SYSTEM)
        } else if (FacebookMessengerProxy.handlingPlatformPick) {
            val messengerItem = menu.findItem(MENU_ITEM_SHARE_SYSTEM)
            messengerItem?.setIcon(R.drawable.actionbar_facebook_messenger)
        }

        // Without a likeable item the like entry is removed. Otherwise its checked state and icon
        // follow isLiked.
        val likedServiceItem = feedItem.itemForFlipboardLike
        if (likedServiceItem != null) {
            val isLiked = likedServiceItem.isLiked
            val likeItem = menu.findItem(MENU_ITEM_LIKE)
                    .setTitle(Utils.capitalize(SocialFormatter.getLikeTitle(ContextUtil.getActivity(this), likeService)))
                    .setIcon(getServiceIcon(likeService, isLiked))
            likeItem.isChecked = isLiked

            addOnAttachStateChangeListener(LikeStateListener(likedServiceItem, observer))
        } else {
            menu.removeItem(MENU_ITEM_LIKE)
        }

        // Comment stays only on an author row whose primary item accepts replies.
        if (!feedItem.primaryItem.canReply || !isAuthorRow) {
            menu.removeItem(MENU_ITEM_COMMENT)
        } else {
            menu.findItem(MENU_ITEM_COMMENT)
                    .setIcon(ShareHelper.getCommentIcon(likeService))
        }

        if (!rootItem.canShareLink) {
            menu.removeItem(MENU_ITEM_FLIP)
        } else {
            val flipMenuItem = menu.findItem(MENU_ITEM_FLIP)
            flipMenuItem.title = Utils.capitalize(resources.getString(R.string.add_button))
        }

        if (!rootItem.isImageSaveAllowed()) {
            menu.removeItem(MENU_ITEM_SAVE_IMAGE)
        }

        val userService = FlipboardManager.getConfigServiceStatic(FlipboardManager.requireInstance().getUser().getReadLaterService())
        // Requires a shareable link and a read-later service with a display name; the title is
        // formatted with that name.
        if (!rootItem.canShareLink || userService?.displayName() == null) {
            menu.removeItem(MENU_ITEM_READ_LATER)
        } else {
            FlipboardManager.requireInstance().getUser()
            User.refresh()
            val readLaterItem = menu.findItem(MENU_ITEM_READ_LATER)
            readLaterItem.title = Format.format(context.getString(R.string.save_to_service_format), userService.displayName())
        }
        // The first of rootItem.urls is preferred; sourceURL is used when the list is null or
        // empty.
        val url = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (url.isNullOrBlank()) {
            menu.removeItem(MENU_ITEM_VIEW_ON_WEB)
        }

        // Mark-unread appears only for an item that supports both read and unread and is already
        // read.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(MENU_ITEM_MARK_UNREAD)
        }

        if (!showHideItem) {
            menu.removeItem(MENU_ITEM_REPORT)
        }
        // Show-less needs both showHideItem and FlipboardManager's permission; report needs only
        // showHideItem.
        if (!FlipboardManager.requireInstance().canShowLessLikeThis() || !showHideItem) {
            menu.removeItem(MENU_ITEM_SHOW_LESS)
        }
        addMenuItemListener(MenuItemHandler(this, section, rootItem, navFrom,
            likedServiceItem, feedItem))

        // Tinting runs after all removals, so only items that remain are processed.
        tintMenuIcons()

        // Uses the same pruning as updateNavigationState, so the newly inflated items also move to
        // the overflow menu when the up link is shown.
        if (showFlipboardLogo) {
            removeDuplicateMenuItems()
        }
    }


    /**
     * Opens the section, marks the launch as not coming from a Flipboard activity, plays the
     * app-switch animation and then finishes the current activity.
     */
    class SectionClickListener(private val toolbar: FLToolbar, private val section: Section, private val navFrom: String?) : View.OnClickListener {
        override fun onClick(v: View) {
            val navItem = SectionNavigator.fromSection(section)
            navItem.launch(toolbar.context, navFrom) { it.putExtra("launched_by_flipboard_activity", false) }
            ContextUtil.getActivity(toolbar).overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out)
            ContextUtil.getActivity(toolbar).finish()
        }

    }

    /**
     * A liked icon is always brand red. Otherwise the color follows the tabletFooter, then
     * inverted, then black order used elsewhere. mutate keeps the tint from reaching other uses of
     * the same resource.
     */
    fun getServiceIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val iconColor: Int
        if (isLiked) {
            iconColor = ViewUtils.getColor(context, R.color.brand_red)
        } else {
            if (tabletFooter) {
                iconColor = ViewUtils.getColor(context, R.color.nav_gray)
            } else if (inverted) {
                iconColor = Color.WHITE
            } else {
                iconColor = Color.BLACK
            }
        }

        val iconResInt = ShareHelper.getLikeIcon(service, isLiked)
        val icon = ResourcesCompat.getDrawable(resources, iconResInt, null)!!.mutate()
        ColorUtil.tintDrawable(icon, iconColor)
        return icon
    }

    // Listeners
    fun addMenuItemListener(listener: Toolbar.OnMenuItemClickListener) {
        // Insertion at index 0 gives the newest listener first chance at every click.
        menuItemListeners.add(0, listener)
    }

    /**
     * Any other listener is dropped without notice, so callers must use addMenuItemListener
     * instead.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        if (listener === defaultMenuClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Title styling comes from titleTextView as set up in initViews, so text appearance requests
     * are ignored.
     */
    override fun setTitleTextAppearance(context: Context, i: Int) {}

    override fun setSubtitleTextAppearance(context: Context, i: Int) {}

    companion object {

        /**
         * These ids are read from R.id each time through getters.
         */
        val MENU_ITEM_LIKE: Int
            get() = R.id.menu_like
        val MENU_ITEM_COMMENT: Int
            get() = R.id.menu_comment
        val MENU_ITEM_SHARE_SOCIAL: Int
            get() = R.id.menu_share_social
        val MENU_ITEM_SHARE_SYSTEM: Int
            get() = R.id.menu_share_system
        private val MENU_ITEM_FLIP_COMPOSE: Int
            get() = R.id.menu_flip_compose
        val MENU_ITEM_FLIP: Int
            get() = R.id.menu_flip
        /**
         * Exposed as a plain static field for Java callers.
         */
        @JvmField
        val MENU_ITEM_SAVE_IMAGE = R.id.menu_save_image
        val MENU_ITEM_READ_LATER: Int
            get() = R.id.menu_read_later
        val MENU_ITEM_VIEW_ON_WEB: Int
            get() = R.id.menu_view_on_web
        val MENU_ITEM_SHOW_LESS: Int
            get() = R.id.menu_show_less_like_this
        val MENU_ITEM_REPORT: Int
            get() = R.id.menu_report
        val MENU_ITEM_MARK_UNREAD: Int
            get() = R.id.menu_mark_unread

        /**
         * Reads only inverted and tabletFooter; tabletFooter wins when both are set. Example:
         * inverted=true with tabletFooter=false gives FLToolbar_Inverted.
         */
        fun createThemedContext(context: Context, attrs: AttributeSet, defStyle: Int): Context {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyle, 0)
            val inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            val tabletFooter = typedArray.getBoolean(R.styleable.FLToolbar_tabletFooter, false)
            typedArray.recycle()
            val theme = if (tabletFooter) R.style.FLToolbar_TabletFooter
            else if (inverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular
            return ContextThemeWrapper(context, theme)
        }
    }
}
