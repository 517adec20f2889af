/*
 * Tests that build reminders from contacts, label the time left and sort contacts. Every date is
 * set relative to today through Phone, and the expected values are computed the same way, so the
 * tests pass on any day.
 */
package app.reminders

import android.preference.PreferenceManager
import app.contacts.ContactFactory
import app.contacts.ContactReader
import app.contacts.ReminderPreferences
import app.contacts.ReminderSettings
import com.svprdga.birthdays.Phone
import com.svprdga.birthdays.Phone.EVENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ContactsProviderStub
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    /**
     * Runs before each test: Ana's birthday is 2 days ahead with year 1990, and Ben's anniversary
     * is 10 days ahead with no year.
     */
    @Before
    fun contacts() = ContactsProviderStub.load(
        listOf("1|Ana Ruiz|$EVENT|${Phone.eventDate(2, 1990)}|3|", "2|Ben Ortiz|$EVENT|${Phone.eventDate(10)}|1|")
    )

    private fun reminders() = ReminderBuilder(
        Phone.context,
        ContactReader(Phone.context, ContactFactory()),
        ReminderSettings(ReminderPreferences(Phone.context))
    ).getUpcomingReminders()

    /**
     * The date a given number of days and years from today, followed by a fixed time, in the same
     * shape as ReminderData.at() so the two can be compared.
     */
    private fun at(days: Int, years: Int, time: String) =
        SimpleDateFormat("yyyy-MM-dd ").format(Phone.daysFromNow(days).apply { add(Calendar.YEAR, years) }.time) + time

    /**
     * The month is 0-based, hence the +1.
     */
    private fun ReminderData.at() = "%04d-%02d-%02d %02d:%02d".format(year, month + 1, day, hour, minute)

    @Test
    fun remindersFallOnTheDayAndBeforeItAndOneAlreadyPastMovesAYearOn() {
        val age = Phone.daysFromNow(2).get(Calendar.YEAR) - 1990
        // Worked example: Ana's on-the-day reminder falls on day 2. Three days before would be day
        // -1 and a week before day -5, both already past, so each moves to next year. Ben's
        // reminders fall on days 10, 7 and 3 of this year. One day and two weeks before are off by
        // default.
        assertEquals(
            setOf(
                "Ana Ruiz turns $age today" to at(2, 0, "10:00"),
                "Ana Ruiz's birthday is in 3 days" to at(-1, 1, "10:00"),
                "Ana Ruiz's birthday is in a week" to at(-5, 1, "10:00"),
                "Today is Ben Ortiz's anniversary" to at(10, 0, "10:30"),
                "Ben Ortiz's anniversary is in 3 days" to at(7, 0, "10:30"),
                "Ben Ortiz's anniversary is in a week" to at(3, 0, "10:30")
            ),
            reminders().map { it.title to it.at() }.toSet()
        )
    }

    @Test
    fun aDisabledKindGivesNoReminders() {
        PreferenceManager.getDefaultSharedPreferences(Phone.context).edit()
            .putBoolean("notifications_enabled", false).commit()
        val reminders = reminders()
        // Turning off notifications_enabled removes Ana's three birthday reminders, while Ben's
        // three anniversary reminders remain.
        assertEquals(3, reminders.size)
        assertTrue(reminders.all { it.isAnniversary })
    }

    @Test
    fun remainingTimeLabelsSayTodayInNDaysOrTheDate() {
        val formatter = RemainingTimeFormatter(Phone.context, Locale.getDefault())
        fun label(date: Calendar, year: Int?, isAnniversary: Boolean = false) =
            formatter.buildRemainingTime(date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), year, isAnniversary).label
        fun yearOf(date: Calendar) = date.get(Calendar.YEAR)

        val today = Phone.daysFromNow(0)
        // The age is today's year minus 1990. An anniversary with no year only says that it is
        // today.
        assertEquals("Today, turns ${yearOf(today) - 1990}", label(today, 1990))
        assertEquals("Anniversary today", label(today, null, true))
        val soon = Phone.daysFromNow(5)
        assertEquals("In 5 days, ${Phone.shown(soon)}, turns ${yearOf(soon) - 1990}", label(soon, 1990))
        // Yesterday's date comes round again next year, past the 30 days that are counted.
        val nextYear = Phone.daysFromNow(-1).apply { add(Calendar.YEAR, 1) }
        // Has no "turns" part, since no year is given.
        assertEquals(Phone.shown(nextYear), label(Phone.daysFromNow(-1), null))
        // Clocks go forward an hour 10 days from now; 15 days on is still 15 days.
        val zone = TimeZone.getDefault()
        val start = Phone.daysFromNow(10)
        val end = Phone.daysFromNow(190)
        // startDayOfWeek 0 makes each day an exact day of the month, and 7200000 ms puts the
        // switch at 02:00. The savings default to one hour.
        TimeZone.setDefault(SimpleTimeZone(0, "DST", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0,
            7200000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7200000))
        try {
            // Fifteen days across the switch are one hour short of 15 × 24 hours, so counting
            // whole days from milliseconds would give 14 here. The label must still say 15.
            assertEquals("In 15 days, ${Phone.shown(Phone.daysFromNow(15))}", label(Phone.daysFromNow(15), null))
        } finally {
            // The default time zone is global to the JVM, so it is restored even when the
            // assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun sortingPutsTheNextDateFirstAndContactsWithoutItLast() {
        val factory = ContactFactory()
        val contacts = listOf(
            factory.createContact("1", "Zoe", null, Phone.eventDate(10), null),
            factory.createContact("2", "Mia", null, null, null),
            factory.createContact("3", "Abe", null, Phone.eventDate(5), null)
        )
        // Abe's date is 5 days away and Zoe's 10, so Abe comes first. Mia has no date and goes
        // last.
        assertEquals(
            listOf("Abe", "Zoe", "Mia"),
            RemainingTimeFormatter(Phone.context, Locale.getDefault()).sortContacts(contacts).map { it.name }
        )
    }
}
