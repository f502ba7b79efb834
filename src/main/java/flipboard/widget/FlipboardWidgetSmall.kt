package flipboard.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import flipboard.app.CoreInitializer

/**
 * The home screen widgets, in two sizes, showing a section's newest stories. Drawing is left to
 * the [SectionWidgetUpdater] of the widget's section.
 */
open class FlipboardWidgetSmall : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        for (appWidgetId in appWidgetIds) {
            FlipboardWidgetManager.instance.getOrCreateWidget(context, appWidgetId).updateWidgets()
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.onWidgetsRemoved(context, appWidgetIds)
    }
}

class FlipboardWidgetMedium : FlipboardWidgetSmall()
