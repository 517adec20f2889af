/*
 * End-to-end tests through MainActivity: the permission request, the scheduled alarms, the
 * notification of a fired alarm and the periodic sync. Alarms are read from the shadow
 * AlarmManager: those whose intent has a title are reminders, and the one without a title is the
 * sync.
 */
package com.svprdga.birthdays

import android.Manifest.permission.READ_CONTACTS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import app.contacts.ReminderPreferences
import app.contacts.ReminderSettings
import com.svprdga.birthdays.Phone.EVENT
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Taken from the date 20 days ahead, so the age stays right when that date falls in the next
     * year.
     */
    private val age = Phone.daysFromNow(20).get(Calendar.YEAR) - 1990

    /**
     * Ana's birthday is in 20 days and Ben's anniversary in 40, so even their week-before
     * reminders, on days 13 and 33, lie in the future.
     */
    @Before
    fun contacts() = stubs.ContactsProviderStub.load(
        listOf("1|Ana Ruiz|$EVENT|${Phone.eventDate(20, 1990)}|3|", "2|Ben Ortiz|$EVENT|${Phone.eventDate(40)}|1|")
    )

    private fun reminders() = Phone.alarms().filter { Phone.title(it) != null }

    /**
     * The request codes of the reminder PendingIntents, compared with the notification ids the app
     * stores.
     */
    private fun requestCodes() = reminders().map { shadowOf(it.operation).requestCode }.toSet()

    private fun storedIds() = ReminderSettings(ReminderPreferences(Phone.context)).getNotificationIds().toSet()

    @Test
    fun openingTheAppAsksForContactsThenSchedulesEveryReminderAndTheSync() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() runs onCreate without the permission, so it only requests READ_CONTACTS and no
        // alarm is set.
        assertArrayEquals(arrayOf(READ_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(Phone.alarms().isEmpty())

        shadowOf(activity.application).grantPermissions(READ_CONTACTS)
        // Robolectric does not call back by itself; the test grants the permission and then
        // delivers the result.
        activity.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The broadcast to SyncReceiver is only delivered once the main looper runs.
        Phone.idle()

        // That is 21,600,000 ms, every six hours.
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, Phone.alarms().single { Phone.title(it) == null }.interval)
        // The default flags: on the day, three days and a week before, for each of the two dates.
        assertEquals(6, reminders().size)
        val onDay = reminders().single { Phone.title(it) == "Ana Ruiz turns $age today" }
        val expected = SimpleDateFormat("yyyy-MM-dd").format(Phone.daysFromNow(20).time) + " 10:00"
        assertEquals(expected, SimpleDateFormat("yyyy-MM-dd HH:mm").format(onDay.triggerAtTime))
        // The stored ids must match the reminder request codes exactly.
        assertEquals(requestCodes(), storedIds())
    }

    @Test
    fun aDueAlarmPostsItsReminderOnItsChannelAndATapOpensTheApp() {
        Phone.openApp()
        val manager = shadowOf(Phone.context.getSystemService(NotificationManager::class.java))
        listOf("Ana Ruiz turns $age today" to "birthday", "Today is Ben Ortiz's anniversary" to "anniversary")
            .forEach { (title, channel) ->
                reminders().single { Phone.title(it) == title }.operation!!.send()
                Phone.idle()
                // Birthdays and anniversaries post on separate channels, "birthday" and
                // "anniversary".
                val posted = manager.allNotifications.single { it.channelId == channel }
                assertEquals(title, posted.extras.getString(Notification.EXTRA_TITLE))
                assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
            }
    }

    @Test
    fun theSyncAlarmReplacesTheOldAlarms() {
        Phone.openApp()
        val old = requestCodes()
        // Firing the sync alarm runs SyncReceiver again without reopening the app.
        Phone.alarms().single { Phone.title(it) == null }.operation!!.send()
        Phone.idle()

        // The sync alarm is replaced, not added a second time.
        assertEquals(1, Phone.alarms().count { Phone.title(it) == null })
        assertEquals(6, requestCodes().size)
        // None of the six new codes is an old one, so the old reminder alarms were removed rather
        // than kept alongside the new ones.
        assertTrue(requestCodes().none { it in old })
        assertEquals(requestCodes(), storedIds())
    }
}
