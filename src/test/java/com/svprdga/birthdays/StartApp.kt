/*
 * Runs the whole app once and prints what happened. It loads contacts from a file and opens the
 * app, then lists the app logs, the scheduled alarms, the notification from firing the earliest
 * reminder, and the widget rows. RobolectricTestRunner supplies the Android classes it uses.
 */
package com.svprdga.birthdays

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ContactsProviderStub
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The start: runs the app in Robolectric as a phone would, with the contacts of the file named by
 * -Dcontacts (stubs/contacts.txt by default). Not a test; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // A relative path is resolved against the working directory.
        val file = File(System.getProperty("contacts") ?: "stubs/contacts.txt")
        ContactsProviderStub.load(file.readLines())
        println("Contacts from $file; opening the app with READ_CONTACTS granted.")
        Phone.openApp()
        ShadowLog.getLogsForTag("birthdays").forEach { println("  app log: ${it.msg}") }

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        println("Alarms set:")
        val alarms = Phone.alarms()
        alarms.forEach { alarm ->
            val title = Phone.title(alarm)
            // The interval is in milliseconds, 3,600,000 an hour, so 21,600,000 prints as 6.
            if (title == null) println("  sync, every ${alarm.interval / 3_600_000} hours")
            else println("  ${format.format(Date(alarm.triggerAtTime))}  $title")
        }

        // Alarms are sorted by trigger time, so this is the earliest reminder, or null when the
        // contacts give none.
        val first = alarms.firstOrNull { Phone.title(it) != null }
        if (first != null) {
            println("Firing the first reminder alarm.")
            // NotificationReceiver posts the reminder once the looper idles, as it would for a
            // real due alarm.
            first.operation!!.send()
            Phone.idle()
            val manager = Phone.context.getSystemService(NotificationManager::class.java)
            shadowOf(manager).allNotifications.forEach {
                println("  notification on \"${it.channelId}\": ${it.extras.getString(Notification.EXTRA_TITLE)}")
            }
        }

        println("Widget rows:")
        Phone.widgetRows().forEach {
            println("  ${it.name} | ${it.label} | ${if (it.photo) "photo" else "default avatar"}")
        }
    }
}
