package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import flipboard.core.R
import flipboard.service.Section
import flipboard.util.IntentLauncher
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Keeps the home screen widgets that show one section up to date: each change of the section's
 * items redraws them with the section's title and its first stories.
 */
class SectionWidgetUpdater(private val context: Context, val section: Section) {

    private val subscription: Subscription = section.itemEventBus.events()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateWidgets() }, { e: Throwable -> e.printStackTrace() })

    init {
        updateWidgets()
    }

    /** Redraws every widget of either size that shows this section. */
    fun updateWidgets() {
        updateWidgets(ComponentName(context, FlipboardWidgetSmall::class.java), R.layout.widget_small)
        updateWidgets(ComponentName(context, FlipboardWidgetMedium::class.java), R.layout.widget_medium)
    }

    private fun updateWidgets(provider: ComponentName, layout: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val sectionId = section.tocSection.remoteid
        for (widgetId in appWidgetManager.getAppWidgetIds(provider)) {
            if (FlipboardWidgetManager.getWidgetSectionId(context, widgetId) == sectionId) {
                appWidgetManager.updateAppWidget(widgetId, buildViews(layout))
            }
        }
    }

    private fun buildViews(layout: Int): RemoteViews {
        val sectionId = section.tocSection.remoteid
        val views = RemoteViews(context.packageName, layout)
        views.setTextViewText(R.id.widget_section_title, section.title)
        val items = section.items.orEmpty().filter { it.title != null }
        val itemViews = listOf(R.id.widget_item_1, R.id.widget_item_2, R.id.widget_item_3)
        for ((index, itemView) in itemViews.withIndex()) {
            val item = items.getOrNull(index)
            // The small layout has only the first item view; setting the others changes nothing.
            views.setTextViewText(itemView, item?.title ?: "")
            views.setViewVisibility(itemView, if (item != null) View.VISIBLE else View.GONE)
            if (item != null) {
                // Each story opens itself; the request code keeps the items' and sections' intents apart.
                val open = IntentLauncher.createDetailIntent(context, item.id, sectionId, false, "widget")
                        .putExtra("extra_opened_from_widget", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                views.setOnClickPendingIntent(itemView, PendingIntent.getActivity(context, 31 * sectionId.hashCode() + index + 1, open, PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return views
    }

    fun unsubscribeAll() {
        subscription.unsubscribe()
    }
}
