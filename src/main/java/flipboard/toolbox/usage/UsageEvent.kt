package flipboard.toolbox.usage

import rx.functions.Func0

/**
 * One usage event: an action ([event_action]) in a part of the app ([event_category]) with the data
 * that describes it ([event_data]). [submit] stamps it with the app's [properties] and hands it to
 * the [UsageManager], which sends events in batches. Sent events are recycled through [recycle].
 */
class UsageEvent {
    @JvmField
    var event_category: EventCategory? = null

    @JvmField
    var event_action: EventAction? = null

    @JvmField
    var prod_type: ProductType? = null

    @JvmField
    var event_data: MutableMap<String, Any> = LinkedHashMap()

    /**
     * The app, user and device the event came from, filled in by [submit].
     */
    @JvmField
    var properties: MutableMap<String, Any> = LinkedHashMap()

    /**
     * Stores [value] under [key]; a null value removes the key.
     */
    operator fun set(key: String, value: Any?): UsageEvent {
        if (value == null) {
            event_data.remove(key)
        } else {
            event_data[key] = value
        }
        return this
    }

    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    /**
     * Sends the event through the usage manager; with [notifyFirebase] the manager also reports it
     * to Firebase.
     */
    @JvmOverloads
    fun submit(notifyFirebase: Boolean = false) {
        val manager = getUsageManager.call()
        if (prod_type == null) {
            prod_type = manager.productType
        }
        properties.apply {
            put("time", System.currentTimeMillis())
            put("app_version", manager.version)
            put("user_id", manager.userId)
            put("utc_offset", manager.utcOffsetMinutes)
            put("china", manager.isChina)
            putIfSet("unique_id", manager.udid)
            putIfSet("session_id", manager.sessionId)
            putIfSet("network", manager.network)
            putIfSet("network_operator", manager.networkOperatorName)
            putIfSet("experiments", manager.runningExperiments)
            putIfSet("content_guide_edition", manager.contentGuideEdition)
            putIfSet("app_mode", manager.appMode)
            putIfSet("activated_version", manager.activatedVersion)
            putIfSet("referring_campaign", manager.referringCampaign)
            putIfSet("from_briefing", manager.fromBriefing)
        }
        manager.submit(this, notifyFirebase)
    }

    private fun MutableMap<String, Any>.putIfSet(key: String, value: Any?) {
        if (value != null) {
            put(key, value)
        }
    }

    enum class ProductType {
        android, briefing_plus, notification
    }

    enum class EventCategory {
        alert, app, email, firstlaunch, general, item, magazine, push_message, search, section, social, toc
    }

    enum class EventAction {
        accept_contributor_invite, activated, add_to_cart, associate_board, block, click, click_notification, comment,
        complete, connect_find_friends, create, display, display_error, display_item, edit, edit_home, end_of_feed,
        enter, exit, favorite, flip, flip_compose, follow, like, login, mute, pagebox_display, pagebox_tap, playback,
        preload_article_data, receive_contributor_invite, reload, save_image, save_image_cancel, schedule_notification,
        search, share, share_image_data, show_hidden_comment, single_tap, social_card_view, subscribe, swipe,
        system_notification, tap_action, tap_fast_section_switcher, tap_fetch_for_offline, tap_follow,
        tap_invite_contributor, tap_share, toggle_on, trigger_notification, unfavorite, unlike, unsubscribe,
        use_preloaded_data, viewed, vote_comment
    }

    /**
     * The keys of [event_data]; a few are also sent as values (for example the type
     * [magazine_settings]).
     */
    enum class CommonEventData {
        ad_id, ad_type, display_style, flip_count, item_density_override, item_id, item_partner_id, item_type,
        layout_time_spent, magazine_category, magazine_id, magazine_name, magazine_settings, magazine_type, method,
        nav_from, num_items, number_items, page_num, partner_id, partner_paywall_access_level, partner_paywall_status,
        referring_section_id, search_term, section_id, server_properties, success, tap_count, target_id, target_type,
        time_spent, type, url, view_count
    }

    /**
     * Values of [CommonEventData.type].
     */
    enum class EventDataType {
        add_another_magazine, category_selector, change_cover, create_account, delete, edit_privacy,
        edit_title_description, empty_token, group_magazine_invite_accept, no_network, personalize, private_mag,
        public_mag, add_to_home, remove_from_home, user_cancelled
    }

    /**
     * Values of [CommonEventData.method].
     */
    enum class MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, group_magazine_invite_accept, home_carousel,
        magazine_view, new_user, overflow_menu, unknown
    }

    /**
     * Values of [CommonEventData.method] for a flip, with or without a caption.
     */
    enum class EventDataMethod {
        with_caption, without_caption
    }

    /**
     * Where an invitation is sent.
     */
    enum class InviteTarget {
        email
    }

    companion object {
        /**
         * Supplies the usage manager that [submit] sends through; the app sets it at start.
         */
        @JvmStatic
        lateinit var getUsageManager: Func0<UsageManager>

        private const val POOL_SIZE = 50
        private val pool = ArrayList<UsageEvent>(POOL_SIZE)

        @JvmStatic
        @JvmOverloads
        fun create(action: EventAction, category: EventCategory = EventCategory.general, productType: ProductType? = null): UsageEvent {
            val event = synchronized(pool) {
                if (pool.isEmpty()) UsageEvent() else pool.removeAt(pool.size - 1)
            }
            event.event_action = action
            event.event_category = category
            event.prod_type = productType
            return event
        }

        /**
         * Clears the sent [events] and keeps up to [POOL_SIZE] of them for [create] to reuse.
         */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    event.event_category = null
                    event.event_action = null
                    event.prod_type = null
                    event.event_data.clear()
                    event.properties.clear()
                    if (pool.size < POOL_SIZE) {
                        pool.add(event)
                    }
                }
            }
        }
    }
}
