/*
 * Test helpers that act as the phone: dates relative to today in the formats that contacts and
 * labels use, opening the app with the contacts permission, reading the shadow AlarmManager, and
 * building the widget rows as a launcher would. All state lives in the current Robolectric
 * application.
 */
package com.svprdga.birthdays

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import birthdays.widget.BirthdaysWidgetProvider
import birthdays.widget.BirthdaysWidgetService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.Executors

/** What the start and the tests do as a phone would: open the app, read its alarms and widget. */
object Phone {

    /**
     * The MIME type that Android gives contact event rows, the value of Event.CONTENT_ITEM_TYPE.
     */
    const val EVENT = "vnd.android.cursor.item/contact_event"

    /**
     * A getter, so it always returns the current test's application.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Counts from the current moment, so the time of day is kept; negative values go back in time.
     */
    fun daysFromNow(days: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }

    /** The date [days] from today as a contact stores it: "yyyy-MM-dd" in [year], or "--MM-dd". */
    fun eventDate(days: Int, year: Int? = null): String =
        (year?.toString() ?: "-") + SimpleDateFormat("-MM-dd").format(daysFromNow(days).time)

    /** As the widget and the labels show a date. */
    fun shown(date: Calendar): String = SimpleDateFormat("EEE, MMM d").format(date.time)

    fun openApp() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_CONTACTS)
        // With the permission granted, onCreate sends the sync broadcast; idle() then delivers it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun alarms(): List<ScheduledAlarm> =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }

    /**
     * The sync alarm's intent has no title extra, so null marks it.
     */
    fun title(alarm: ScheduledAlarm): String? = shadowOf(alarm.operation).savedIntent.getStringExtra("title")

    data class Row(val name: String, val label: String, val photo: Boolean)

    /** Adds the widget, then reads its rows from the service as the launcher would. */
    fun widgetRows(): List<Row> {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget has the provider's onUpdate run for the new id, which binds the list and
        // the template.
        val id = manager.createWidget(BirthdaysWidgetProvider::class.java, R.layout.widget_layout)
        val factory = Robolectric.setupService(BirthdaysWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Called first, as a launcher would, before the count or any row is read.
        factory.onCreate()
        // The launcher asks for rows off the main thread, and Glide's blocking load requires it.
        val views = Executors.newSingleThreadExecutor().submit<List<android.widget.RemoteViews>> {
            (0 until factory.count).map { factory.getViewAt(it) }
        }.get()
        return views.map { remote ->
            val row = remote.apply(context, FrameLayout(context))
            Row(
                row.findViewById<TextView>(R.id.name_text)!!.text.toString(),
                row.findViewById<TextView>(R.id.time_text)!!.text.toString(),
                row.findViewById<ImageView>(R.id.custom_avatar_icon)!!.visibility == View.VISIBLE
            )
        }
    }
}
