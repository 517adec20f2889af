/*
 * Rebuilds every reminder from scratch: it loads the settings, sets up the notification times,
 * turns the contacts into upcoming reminders and hands them to AlarmScheduler.
 */
package com.svprdga.birthdays.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.contacts.ContactFactory
import app.contacts.ContactReader
import app.contacts.ReminderPreferences
import app.contacts.ReminderSettings
import app.reminders.AlarmScheduler
import app.reminders.ReminderBuilder

/**
 * Reads the contacts again and replaces every reminder alarm. Sent by MainActivity and by the
 * six-hourly sync alarm.
 */
class SyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val settings = ReminderSettings(ReminderPreferences(context))
        // Runs before the builder and the scheduler read the settings. In ContactsTest this call
        // moves an old stored "09:15" into the birthday time.
        settings.initNotificationTimes()
        val reminders = ReminderBuilder(context, ContactReader(context, ContactFactory()), settings)
            .getUpcomingReminders()
        // In AppTest this leaves exactly one sync alarm and six reminders with new request codes.
        AlarmScheduler(context, settings).scheduleAll(reminders)
    }
}
