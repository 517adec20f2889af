/*
 * Shows a high-priority notification for a birthday or an anniversary, creating that kind's
 * notification channel on first use. showReminder picks channel id, icon and notification id by
 * kind, ensures the channel exists before posting, and links the notification to MainActivity
 * through a task stack.
 */
package app.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.svprdga.birthdays.MainActivity
import com.svprdga.birthdays.R

class ReminderNotifier(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val audioAttributes: AudioAttributes =
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

    fun showReminder(title: String, isAnniversary: Boolean) {
        val builder = if (isAnniversary)
            NotificationCompat.Builder(context, "anniversary")
        else
            NotificationCompat.Builder(context, "birthday")

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured before notify.
        if (isAnniversary) ensureAnniversaryChannel() else ensureBirthdayChannel()

        builder.setAutoCancel(true)
        builder.setContentTitle(title)
        if (isAnniversary) builder.setSmallIcon(R.drawable.ic_anniversary)
        else builder.setSmallIcon(R.drawable.icon_birthday)

        val intent = Intent(context, MainActivity::class.java)
        // addParentStack adds the manifest parents of MainActivity, so going back from the opened
        // screen follows that chain.
        val stackBuilder = TaskStackBuilder.create(context).apply {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
        }
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one PendingIntent;
        // the intent carries no extras, so nothing is lost by sharing it.
        val resultPendingIntent = stackBuilder.getPendingIntent(0, flag)
        builder.setContentIntent(resultPendingIntent)

        // Priority, vibration and sound apply on versions before Android 8; from then on the
        // channel's settings govern.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // Fixed ids mean a new birthday reminder replaces one still shown, and likewise for
        // anniversaries, while the two kinds can show side by side.
        if (isAnniversary) {
            notificationManager.notify(101, builder.build())
        } else {
            notificationManager.notify(100, builder.build())
        }
    }

    fun ensureBirthdayChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creation runs only once per channel; after that Android keeps the channel's settings
            // and only the user can change them.
            if (notificationManager.getNotificationChannel("birthday") == null) {
                val name = context.getString(R.string.birthday_reminder_channel)
                val description = context.getString(R.string.birthday_reminder_description)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("birthday", name, importance)
                channel.description = description
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    fun ensureAnniversaryChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("anniversary") == null) {
                val name = context.getString(R.string.anniversary_reminder_channel)
                val description = context.getString(R.string.anniversary_reminder_description)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel("anniversary", name, importance)
                channel.description = description
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
