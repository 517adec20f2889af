/*
 * Stores reminder settings in the app's default SharedPreferences. It holds which reminders are on
 * as JSON boolean-array strings, the birthday and anniversary notification times as separate hour
 * and minute ints, a JSON array of notification ids, and two on/off switches. Each getter supplies
 * its own default when a key is absent. All writes go through one editor and are committed after
 * each change. Until initNotificationTimes fills the hour and minute keys, the time getters fall
 * back to 10:00 and 10:30, the same values the migration uses as fallbacks.
 */
package app.contacts

import app.model.NotificationTime
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

internal class ReminderPreferences(context: Context) {

    companion object {
        private const val reminders = "reminders"
        private const val anniversaryReminders = "anniversary_reminders"
        private const val notificationEnabled = "notifications_enabled"
        private const val anniversaryNotificationEnabled = "anniversary_notifications_enabled"
        private const val birthdaysNotificationTimeHour = "birthdays_notification_time_hour"
        private const val birthdaysNotificationTimeMinutes = "birthdays_notification_time_minutes"
        private const val anniversaryNotificationTimeHour = "anniversary_notification_time_hour"
        private const val anniversaryNotificationTimeMinutes = "anniversary_notification_time_minutes"
        private const val oldNotificationTime = "notification_time"
        private const val oldAnniversaryNotificationTime = "anniversary_notification_time"
        private const val notificationId = "notification_id"
    }

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * One editor is kept for the object's lifetime, and every commit() on it writes synchronously
     * on the calling thread.
     */
    private val editor = preferences.edit()

    // Migrates the old "HH:mm" time strings to separate hour and minute values
    fun initNotificationTimes() {
        var birthdayHour = preferences.getInt(birthdaysNotificationTimeHour, -1)
        var birthdayMin = preferences.getInt(birthdaysNotificationTimeMinutes, -1)
        // Either key still at the -1 sentinel triggers the migration; once both are written, later
        // calls skip this block.
        if (birthdayHour == -1 || birthdayMin == -1) {
            val oldTime = preferences.getString(oldNotificationTime, "10:0")
            var time: NotificationTime
            try {
                // Hour and minutes come from fixed positions 0-1 and 3-4, so "09:15" gives 9 and
                // 15. The default "10:0" has only four characters, so substring(3, 5) throws and
                // the catch supplies 10:00. Any malformed stored string falls back the same way.
                val oldBirthdayHour = oldTime?.substring(0, 2)?.toInt()
                val oldBirthdayMin = oldTime?.substring(3, 5)?.toInt()

                time = NotificationTime(oldBirthdayHour!!, oldBirthdayMin!!)
            } catch (e: Exception) {
                time = NotificationTime(10, 0)
            }

            birthdayHour = time.hour
            birthdayMin = time.minute

            editor.putInt(birthdaysNotificationTimeHour, birthdayHour)
            editor.putInt(birthdaysNotificationTimeMinutes, birthdayMin)
            editor.commit()
        }

        var anniversaryHour = preferences.getInt(anniversaryNotificationTimeHour, -1)
        var anniversaryMin = preferences.getInt(anniversaryNotificationTimeMinutes, -1)
        if (anniversaryHour == -1 || anniversaryMin == -1) {
            // The anniversary default "10:30" parses to 10 and 30, the same as the fallback in the
            // catch.
            val oldTime = preferences.getString(oldAnniversaryNotificationTime, "10:30")
            var time: NotificationTime
            try {
                val oldAnniversaryHour = oldTime?.substring(0, 2)?.toInt()
                val oldAnniversaryMin = oldTime?.substring(3, 5)?.toInt()

                time = NotificationTime(oldAnniversaryHour!!, oldAnniversaryMin!!)
            } catch (e: Exception) {
                time = NotificationTime(10, 30)
            }

            anniversaryHour = time.hour
            anniversaryMin = time.minute
            
            editor.putInt(anniversaryNotificationTimeHour, anniversaryHour)
            editor.putInt(anniversaryNotificationTimeMinutes, anniversaryMin)
            editor.commit()
        }
    }

    fun getReminders(): String {
        // Five flags stored as a JSON array string, which ReminderSettings parses; this default
        // matches its fallback.
        return preferences.getString(reminders, "[true, false, true, true, false]")!!
    }

    fun getAnniversaryReminders(): String {
        return preferences.getString(anniversaryReminders,
                "[true, false, true, true, false]")!!
    }

    fun getBirthdayHour(): Int {
        return preferences.getInt(birthdaysNotificationTimeHour, 10)
    }

    fun getBirthdayMinutes(): Int {
        return preferences.getInt(birthdaysNotificationTimeMinutes, 0)
    }

    fun getAnniversaryHour(): Int {
        return preferences.getInt(anniversaryNotificationTimeHour, 10)
    }

    fun getAnniversaryMinutes(): Int {
        return preferences.getInt(anniversaryNotificationTimeMinutes, 30)
    }

    fun getNotificationIds(): String {
        // An empty JSON array is returned when no ids have been stored.
        return preferences.getString(notificationId, "[]")!!
    }

    fun setNotificationIds(value: String) {
        editor.putString(notificationId, value)
        editor.commit()
    }

    fun clearNotificationIds() {
        // Writes "[]" instead of removing the key, so reads afterwards look the same as before any
        // id was stored.
        editor.putString(notificationId, "[]")
        editor.commit()
    }

    fun areAnniversaryNotificationsEnabled(): Boolean {
        // Both switches default to on when never set.
        return preferences.getBoolean(anniversaryNotificationEnabled, true)
    }

    fun areNotificationsEnabled(): Boolean {
        return preferences.getBoolean(notificationEnabled, true)
    }
}
