/*
 * Turns a fired reminder alarm into a notification. A missing title becomes an empty string, and a
 * missing anniversary flag is read as a birthday reminder.
 */
package com.svprdga.birthdays.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.reminders.ReminderNotifier

/**
 * Posts the reminder of a due alarm, with the extras that AlarmScheduler set.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ReminderNotifier(context).showReminder(
            intent.getStringExtra("title").orEmpty(),
            intent.getBooleanExtra("is_anniversary", false)
        )
    }
}
