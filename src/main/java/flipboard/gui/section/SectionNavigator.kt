/*
 * Opens one Section's screen. The companion factories resolve the Section from a drawer item, feed
 * link, TOC entry, Section or id. They reuse the user's existing section when one is found;
 * otherwise they create one and register it with addPendingSection, and id-based factories use
 * createSectionIfAbsent instead. Ad data can be copied onto the section. launch then shows service
 * login when the section is a known service with no account, or starts SectionActivity.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageTracker

/**
 * The constructor is private, so a navigator can only be made by the factories, which first make
 * the section known to the user.
 */
class SectionNavigator private constructor(private val section: Section) {

    fun start(context: Context, navFrom: String) {
        launch(context, navFrom)
    }

    fun startFirstPage(context: Context, navFrom: String) {
        // Page index 1 is sent as the initial page; start passes no index, so no page extra is
        // added.
        launch(context, navFrom, 1)
    }

    /**
     * An index of -1 means no initial page extra is added. The callback can change the intent
     * after all extras are set and before it is started.
     */
    fun launch(context: Context, navFrom: String?, index: Int = -1, callback: ((Intent) -> Unit)? = null) {
        val sectionId = section.tocSection.remoteid
        // Services the user has no account for open the login screen instead
        if (FlipboardManager.requireInstance().isKnownService(sectionId) && !FlipboardManager.requireInstance().user.hasAccount(sectionId)) {
            // Only the login screen starts here; navFrom is recorded as where the login was opened
            // from.
            val intent = Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
            }

            context.startActivity(intent)
            return
        }

        val intent = Intent(context, SectionActivity::class.java).apply {
            putExtra("extra_section_id", sectionId)
            putExtra("extra_nav_from", navFrom)
            if (index != -1) {
                putExtra("extra_initial_page_index", index)
            }
            putExtra("should_finish_other_section_activities", false)
        }

        callback?.invoke(intent)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun fromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            val user = FlipboardManager.requireInstance().user
            // The user's sections are looked up by the string form of the drawer item's remoteid.
            var section = user.getSection(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addPendingSection(section)
            }
            return SectionNavigator(section)
        }

        @JvmStatic
        fun fromLink(link: FeedSectionLink) = ofLink(link, null, null)

        @JvmStatic
        fun fromLinkAd(link: FeedSectionLink, ad: Ad?, section: Section?) = ofLink(link, ad, section)

        @JvmStatic
        fun fromSection(section: Section) = of(section)

        @JvmStatic
        fun fromSectionId(sectionId: String) = ofSectionIdParams(sectionId)

        @JvmStatic
        fun fromSectionIdAd(sectionId: String, subtitle: String?, service: String?, remoteId: String?, ad: Ad?, section: Section?) =
            ofSectionIdAd(sectionId, null, subtitle, service, remoteId, ad, section)

        @JvmStatic
        fun fromSectionIdParams(sectionId: String, title: String?, subtitle: String?, service: String?, remoteId: String?) =
            ofSectionIdParams(sectionId, title, subtitle, service, remoteId)

        /**
         * The Section passed in is always the one wrapped. If the user already holds a section
         * with the same remoteid, that one is neither returned nor replaced; the passed section is
         * registered only when no match exists.
         */
        fun of(section: Section): SectionNavigator {
            val user = FlipboardManager.requireInstance().user
            if (user.getSection(section.tocSection.remoteid) == null) {
                user.addPendingSection(section)
            }
            return SectionNavigator(section)
        }

        fun ofLink(sectionLink: FeedSectionLink, ad: Ad?, section: Section?): SectionNavigator {
            val user = FlipboardManager.requireInstance().user
            // An existing section is preferred, so ad data applied next changes the user's own
            // section object.
            val linkSection = user.getSection(sectionLink.remoteid) ?: Section(sectionLink).also {
                user.addPendingSection(it)
            }
            applyAd(linkSection, ad, section)
            return SectionNavigator(linkSection)
        }

        fun ofToc(tocSection: TocSection): SectionNavigator {
            val user = FlipboardManager.requireInstance().user
            val section = user.getSection(tocSection.remoteid) ?: Section(tocSection).also {
                user.addPendingSection(it)
            }
            return SectionNavigator(section)
        }

        /**
         * Unless a service is given, it defaults to "flipboard", which is what fromSectionId
         * relies on.
         */
        fun ofSectionIdParams(sectionId: String, title: String? = null, subtitle: String? = null, service: String? = "flipboard", remoteId: String? = null) =
                ofSectionIdAd(sectionId, title, subtitle, service, remoteId, null, null)

        fun ofSectionIdAd(sectionId: String, title: String?, subtitle: String?, service: String?, remoteId: String?, ad: Ad?, section: Section?): SectionNavigator {
            val user = FlipboardManager.requireInstance().user
            val section2 = user.createSectionIfAbsent(sectionId, title, subtitle, service, remoteId)
            applyAd(section2, ad, section)
            return SectionNavigator(section2)
        }

        /**
         * Does nothing when ad is null. Otherwise it overwrites rank, subtitle and adMetrics on
         * the section. description is set to the navigating section's remoteid only when one is
         * given; otherwise any earlier description stays.
         */
        private fun applyAd(section: Section, ad: Ad?, navSection: Section?) {
            if (ad == null) return
            section.rank = ad.ad_id
            section.subtitle = UsageTracker.getAdKey(ad)
            if (navSection != null) {
                section.description = navSection.tocSection.remoteid
            }
            section.adMetrics = ad.metricValues
        }
    }
}
