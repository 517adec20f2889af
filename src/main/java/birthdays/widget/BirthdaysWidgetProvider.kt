/*
 * For every widget id it is asked to update, builds a layout whose list is filled by
 * BirthdaysWidgetService and whose row taps go through one shared activity PendingIntent, then
 * pushes that layout to the widget.
 */
package birthdays.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.svprdga.birthdays.MainActivity
import com.svprdga.birthdays.R

/**
 * Binds each widget's list to BirthdaysWidgetService. A tap on a row fills in the template
 * intent, which opens the app.
 */
class BirthdaysWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            val serviceIntent = Intent(context, BirthdaysWidgetService::class.java).apply {
                // Carries the widget id to the factory, which onGetViewFactory builds from this
                // intent.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Fill-in intents can only change a mutable template.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Request code 0 and an equal intent on every pass, so with FLAG_UPDATE_CURRENT all
            // widgets share a single PendingIntent that is updated rather than duplicated.
            val template = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), flags
            )
            val views = RemoteViews(context.packageName, R.layout.widget_layout).apply {
                // The list asks BirthdaysWidgetService for its rows.
                setRemoteAdapter(R.id.widget_list, serviceIntent)
                // A tap on a row fills in this template with that row's fill-in intent, which is
                // why the template must be mutable from Android 12 (S) on.
                setPendingIntentTemplate(R.id.widget_list, template)
            }
            // Replaces the widget's whole view with this one.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
