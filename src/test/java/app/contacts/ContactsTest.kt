/*
 * Robolectric tests for contact reading and reminder settings. Rows go into ContactsProviderStub
 * and are read through ContactReader. Settings are written straight into the default
 * SharedPreferences before ReminderSettings reads them, and Robolectric gives each test a fresh
 * application, so stored keys do not carry over between tests.
 */
package app.contacts

import android.preference.PreferenceManager
import app.model.NotificationTime
import app.model.ReminderFlags
import com.svprdga.birthdays.Phone
import com.svprdga.birthdays.Phone.EVENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.ContactsProviderStub

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /**
     * A getter, so every use builds new settings over the same preferences.
     */
    private val settings get() = ReminderSettings(ReminderPreferences(Phone.context))

    private fun store(key: String, value: String) =
        PreferenceManager.getDefaultSharedPreferences(Phone.context).edit().putString(key, value).commit()

    /**
     * Lists the flags in stored-array order so the list can be compared with the JSON that was
     * stored.
     */
    private fun flags(f: ReminderFlags) =
        listOf(f.onDay(), f.oneDayBefore(), f.threeDaysBefore(), f.oneWeekBefore(), f.twoWeeksBefore())

    @Test
    fun readsBirthdaysAndAnniversariesByTheirTypeAndSkipsADateThatDoesNotParse() {
        // data2 is the event type: 3 is Event.TYPE_BIRTHDAY and 1 is TYPE_ANNIVERSARY. Dani's
        // "someday" matches neither date pattern.
        ContactsProviderStub.load(
            listOf(
                "1|Ana Ruiz|$EVENT|1990-03-15|3|/photos/ana.png",
                "2|Ben Ortiz|$EVENT|--12-24|1|",
                "3|Dani Gil|$EVENT|someday|3|"
            )
        )
        val reader = ContactReader(Phone.context, ContactFactory())

        val birthday = reader.getBirthdays().single()
        // Months are 0-based, so the 03 of March is read as 2.
        assertEquals(
            listOf("Ana Ruiz", 1990, 2, 15),
            listOf(birthday.name, birthday.birthdayYear, birthday.birthdayMonth, birthday.birthdayDay)
        )
        val anniversary = reader.getAnniversaries().single()
        // "--12-24" has no year, so the year is null and December is read as 11.
        assertEquals(
            listOf("Ben Ortiz", null, 11, 24),
            listOf(anniversary.name, anniversary.anniversaryYear, anniversary.anniversaryMonth, anniversary.anniversaryDay)
        )

        val contacts = reader.getContacts().associateBy { it.name }
        assertEquals("1990-03-15", contacts["Ana Ruiz"]!!.birthday)
        // The stub stores the photo path as a file URI, and the reader returns it unchanged.
        assertEquals("file:///photos/ana.png", contacts["Ana Ruiz"]!!.avatarUri)
        assertEquals("--12-24", contacts["Ben Ortiz"]!!.anniversary)
        // Dani is still listed by getContacts, with no date, and the parse failure is only logged.
        assertNull(contacts["Dani Gil"]!!.birthdayDate)
        assertTrue(ShadowLog.getLogsForTag("birthdays").any { it.msg == "Could not parse contact with name: Dani Gil" })
    }

    @Test
    fun settingsGiveTheDefaultsWhenNothingIsStoredOrTheJsonIsBad() {
        // An unclosed array, so the birthday flags fall back to the defaults: on the day, three
        // days before and a week before.
        store("reminders", "[true, true")
        store("anniversary_reminders", "[false, true, false, false, true]")
        settings.initNotificationTimes()

        // With no time stored, birthdays default to 10:00 and anniversaries to 10:30.
        assertEquals(NotificationTime(10, 0), settings.getBirthdayTime())
        assertEquals(NotificationTime(10, 30), settings.getAnniversaryTime())
        assertEquals(listOf(true, false, true, true, false), flags(settings.getReminders()))
        assertEquals(listOf(false, true, false, false, true), flags(settings.getAnniversaryReminders()))
    }

    @Test
    fun oldHourMinuteTimesMigrateAndOneThatIsNotZeroPaddedFallsBack() {
        store("notification_time", "09:15")
        // "8:05" lacks the leading zero, so migration rejects it and the anniversary keeps the
        // 10:30 default.
        store("anniversary_notification_time", "8:05")
        settings.initNotificationTimes()

        assertEquals(NotificationTime(9, 15), settings.getBirthdayTime())
        assertEquals(NotificationTime(10, 30), settings.getAnniversaryTime())
    }
}
