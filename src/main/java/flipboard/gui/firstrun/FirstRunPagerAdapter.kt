/*
 * Builds both first-run pages once, in the constructor, and hands out those same two view
 * instances whenever the pager asks for position 0 or 1. The cover page sends sign-in and logo
 * taps to the caller's listeners. The category page fills its grid from the launch config and
 * pre-checks sections already in the manager's first-run list. It also exposes the done button so
 * the host can toggle whether it is enabled.
 */
package flipboard.gui.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.AppResources
import flipboard.flip.FlipAdapter
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/** Adapter with two pages: the first-run intro cover page and the category picker grid. */
class FirstRunPagerAdapter(
        activity: FlipboardActivity,
        configFirstLaunch: ConfigFirstLaunch,
        loginClicked: View.OnClickListener,
        onDoneClickListener: View.OnClickListener,
        onTileClickListener: View.OnClickListener,
        onLogoClickListener: View.OnClickListener
) : FlipAdapter() {
    private val coverView: View
    private val categoriesView: View
    private val doneButton: FLButton

    /**
     * doneButton is assigned in init, so this can be called as soon as the adapter exists; only
     * the enabled state changes, and the click listener stays attached.
     */
    fun setDoneEnabled(enabled: Boolean) {
        doneButton.isEnabled = enabled
    }

    /**
     * Returns the same prebuilt view on every call, so the pager must remove it through
     * destroyItem before it is added again; adding a view that still has a parent makes ViewGroup
     * throw.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        when (position) {
            0 -> {
                view = coverView
            }
            1 -> {
                view = categoriesView
            }
            else -> {
                throw IllegalArgumentException("Index out of range: $position")
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (position) {
            0 -> container.removeView(coverView)
            1 -> container.removeView(categoriesView)
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * instantiateItem returns the page view itself as the key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    init {
        coverView = View.inflate(activity, AppResources.layout.first_launch_cover_categories, null)
        val signInText = coverView.findViewById<TextView>(AppResources.id.first_launch_cover_sign_in)
        // The ?. skips this when the layout has no sign-in text; the underline flag is OR-ed in so
        // the existing paint flags are kept.
        signInText?.paintFlags = signInText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        coverView.findViewById<View>(AppResources.id.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        coverView.findViewById<View>(AppResources.id.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)

        categoriesView = View.inflate(activity, AppResources.layout.first_run_pick_categories, null)
        doneButton = categoriesView.findViewById(AppResources.id.first_run_done_button)
        val grid = categoriesView.findViewById<SelectCategoriesGrid>(AppResources.id.first_run_categories_grid)
        doneButton.setOnClickListener(onDoneClickListener)
        // When the manager reports no installed version, the button label becomes the next-button
        // string; otherwise the label from the layout stays.
        val installedVersion = FlipboardManager.requireInstance().installedVersion
        if (installedVersion == null) {
            doneButton.setText(AppResources.string.next_button)
        }
        doneButton.visibility = View.VISIBLE

        val termsTextView = categoriesView.findViewById<FLTextView>(AppResources.id.first_run_terms)
        termsTextView.visibility = View.VISIBLE
        SectionCoverHelper.setTermsText(termsTextView as TextView, "firstlaunch")

        // Each configured section becomes one tile, checked when it already appears in the
        // manager's first-run sections; a section listed twice in the config adds two tiles.
        val sectionsToSelect = FlipboardManager.requireInstance().firstRunSections
        for (section in configFirstLaunch.SectionsToChooseFrom) {
            grid.addSection(section, sectionsToSelect.contains(section), onTileClickListener)
        }
    }

    companion object
}
