/*
 * Registers alarms with AlarmManager: a repeating sync broadcast to SyncReceiver, and one one-shot
 * broadcast to NotificationReceiver per reminder. scheduleAll drives the flow: it makes sure the
 * sync alarm exists, cancels every alarm whose request code ReminderSettings holds, then registers
 * the new list and stores each fresh code there, which is how a later cancelAll finds alarms made
 * by an earlier call.
 */
package app.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.contacts.ReminderSettings
import app.logging.AppLogger
import com.svprdga.birthdays.receiver.NotificationReceiver
import com.svprdga.birthdays.receiver.SyncReceiver
import java.util.Calendar
import kotlin.random.Random

internal class AlarmScheduler(
    private val context: Context,
    private val preferencesRepo: ReminderSettings
) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleSync() {
        val intent = Intent(context, SyncReceiver::class.java)
        // FLAG_IMMUTABLE exists from API 23, and from Android 12 every PendingIntent must state
        // its mutability.
        val flagNoCreate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_NO_CREATE
        }

        // Only register the periodic sync when no matching pending intent exists yet.
        val pendingIntent = PendingIntent.getBroadcast(context, 13, intent, flagNoCreate)
        if (pendingIntent == null) {
            AppLogger.log("Sync process is not created, start it now.")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val syncIntent = PendingIntent.getBroadcast(context, 13, intent, flags)
            // ELAPSED_REALTIME counts from boot, so the first trigger is six hours after boot, or
            // soon after this call when the device has been up longer; this alarm type does not
            // wake the device.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                AlarmManager.INTERVAL_HOUR * 6,
                AlarmManager.INTERVAL_HOUR * 6,
                syncIntent
            )
        } else {
            AppLogger.log("Sync process already started.")
        }
    }

    fun cancelAll() {
        preferencesRepo.getNotificationIds().forEach { id ->
            val intent = Intent(context, NotificationReceiver::class.java)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // PendingIntent matching ignores extras, so this intent without a title matches the
            // one registered in scheduleAll under the same request code.
            val pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags)
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
            }
        }
        // Stored codes are dropped only after the loop, so an exception inside it leaves them in
        // place.
        preferencesRepo.clearNotificationIds()
        AppLogger.log("*--- Removed all alarms for all contacts. ---*")
    }

    fun scheduleAll(data: List<ReminderData>) {
        try {
            // Old alarms are cancelled before new codes are stored; in the other order cancelAll
            // would also clear the codes just added.
            scheduleSync()
            cancelAll()
            data.forEach { reminder ->
                val calendar = Calendar.getInstance().apply {
                    set(Calendar.YEAR, reminder.year)
                    set(Calendar.MONTH, reminder.month)
                    set(Calendar.DAY_OF_MONTH, reminder.day)
                    set(Calendar.HOUR_OF_DAY, reminder.hour)
                    set(Calendar.MINUTE, reminder.minute)
                }
                // The calendar starts at the current moment, so the seconds and milliseconds not
                // set above keep the values from the time of this call.
                val millis = calendar.timeInMillis

                // The random request code keeps each reminder's PendingIntent distinct, and it is
                // stored so cancelAll can rebuild and cancel it.
                val id = (0..Int.MAX_VALUE).random(Random)
                val intent = Intent(context, NotificationReceiver::class.java).apply {
                    putExtra("title", reminder.title)
                    putExtra("is_anniversary", reminder.isAnniversary)
                }
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags)
                // On API 19 and later set may be delayed by the system to batch alarms; RTC_WAKEUP
                // wakes the device when it fires.
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent)
                preferencesRepo.addNotificationId(id)
            }
        } catch (ex: Exception) {
            // An exception stops the loop; alarms registered before it stay set and their codes
            // stay stored.
            AppLogger.log("Error when setting alarms: $ex")
        }
    }
}
