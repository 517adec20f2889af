/*
 * Wraps ReminderPreferences with typed values. It turns stored JSON strings into ReminderFlags and
 * lists of ints, and pairs each stored hour and minute into a NotificationTime. JSONException from
 * parsing is caught and replaced by a fixed default, and the remaining calls pass straight
 * through.
 */
package app.contacts

import app.model.NotificationTime
import app.model.ReminderFlags
import org.json.JSONArray
import org.json.JSONException

internal class ReminderSettings(private val preferences: ReminderPreferences) {

    fun initNotificationTimes() {
        preferences.initNotificationTimes()
    }

    fun getReminders(): ReminderFlags {
        val reminders = preferences.getReminders()

        return try {
            // Elements map to ReminderFlags by position. JSONArray.get throws JSONException for a
            // missing index, so an array shorter than five also falls back to the defaults.
            val json = JSONArray(reminders)
            ReminderFlags(
                    json[0] as Boolean,
                    json[1] as Boolean,
                    json[2] as Boolean,
                    json[3] as Boolean,
                    json[4] as Boolean
            )
        } catch (exception: JSONException) {
            ReminderFlags(true, false, true, true, false)
        }
    }

    fun getAnniversaryReminders(): ReminderFlags {
        val reminders = preferences.getAnniversaryReminders()

        return try {
            val json = JSONArray(reminders)
            ReminderFlags(
                    json[0] as Boolean,
                    json[1] as Boolean,
                    json[2] as Boolean,
                    json[3] as Boolean,
                    json[4] as Boolean
            )
        } catch (exception: JSONException) {
            ReminderFlags(true, false, true, true, false)
        }
    }

    fun getBirthdayTime(): NotificationTime {
        val hour = preferences.getBirthdayHour()
        val min = preferences.getBirthdayMinutes()

        return NotificationTime(hour, min)
    }

    fun getAnniversaryTime(): NotificationTime {
        val hour = preferences.getAnniversaryHour()
        val min = preferences.getAnniversaryMinutes()

        return NotificationTime(hour, min)
    }

    fun getNotificationIds(): MutableList<Int> {
        return try {
            val array = preferences.getNotificationIds()

            val result = mutableListOf<Int>()
            val json = JSONArray(array)
            for (idx in 0 until json.length()) {
                // getInt throws on any element that is not a number, and the catch then discards
                // the whole list: "[3, 7]" gives [3, 7], but "[3, "x"]" gives an empty list.
                result.add(json.getInt(idx))
            }

            result
        } catch (exception: JSONException) {
            mutableListOf()
        }
    }

    fun addNotificationId(id: Int) {
        // The whole array is read, appended to and written back with no duplicate check, so adding
        // 7 to [3, 7] stores [3, 7, 7].
        val result = getNotificationIds()
        result.add(id)
        val json = JSONArray(result)

        preferences.setNotificationIds(json.toString())
    }

    fun clearNotificationIds() {
        preferences.clearNotificationIds()
    }

    fun areAnniversaryNotificationsEnabled(): Boolean {
        return preferences.areAnniversaryNotificationsEnabled()
    }

    fun areNotificationsEnabled(): Boolean {
        return preferences.areNotificationsEnabled()
    }
}
