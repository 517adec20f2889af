/*
 * Turns a month and day into user-facing text about when that date next comes round, and orders
 * contacts by the same next occurrence. buildRemainingTime finds the next occurrence through
 * nextOccurrence, derives an age from an optional year, then picks one of three phrasings, today,
 * within thirty days or on a date, filling placeholders in string resources. Months are zero-based
 * Calendar months throughout.
 */
package app.reminders

import android.content.Context
import app.model.Contact
import com.svprdga.birthdays.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RemainingTimeFormatter(
    private val context: Context,
    private val locale: Locale
) {

    fun nextOccurrence(month: Int, day: Int, now: Calendar, today: Calendar): Calendar {
        // A copy of today, so that on the day itself the two are equal to the millisecond.
        val next = (today.clone() as Calendar).apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, day)
        }
        // Example: on June 10, month 0 and day 5 give January 5 of this year, which is before
        // today, so next year's January 5 is returned; a lenient Calendar turns day 29 of month 1
        // in a non-leap year into March 1.
        if (next.before(today)) next.set(Calendar.YEAR, next.get(Calendar.YEAR) + 1)
        return next
    }

    fun formatDate(calendar: Calendar): String {
        val date = calendar.time
        // The pattern gives short weekday, short month and day, for example "Mon, Mar 4" in an
        // English locale.
        val format = SimpleDateFormat("EEE, MMM d", locale)
        return format.format(date)
    }

    /**
     * Sorts by next occurrence, so an upcoming date comes before one that just passed. Contacts
     * that lack the date come last, by name, and a null name throws.
     */
    fun sortContacts(contacts: List<Contact>, showAnniversary: Boolean = false): List<Contact> {
        // Built once per call, so every comparison measures against the same today.
        val now = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
        val today = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }

        return contacts.sortedWith { a, b ->
            val dateA = if (showAnniversary) a.anniversaryDate else a.birthdayDate
            val dateB = if (showAnniversary) b.anniversaryDate else b.birthdayDate

            if (dateA == null || dateB == null) {
                if (dateA != dateB) return@sortedWith if (dateA == null) 1 else -1
                return@sortedWith a.name!!.compareTo(b.name!!)
            }

            // nextA and nextB take the time of day at their creation, just after today's, so a
            // date falling today is not pushed to next year and sorts first.
            val nextA = Calendar.getInstance().apply {
                set(Calendar.YEAR, now.get(Calendar.YEAR))
                set(Calendar.MONTH, dateA.get(Calendar.MONTH))
                set(Calendar.DAY_OF_MONTH, dateA.get(Calendar.DAY_OF_MONTH))
            }
            if (nextA.timeInMillis < today.timeInMillis) {
                nextA.set(Calendar.YEAR, nextA.get(Calendar.YEAR) + 1)
            }
            val nextB = Calendar.getInstance().apply {
                set(Calendar.YEAR, now.get(Calendar.YEAR))
                set(Calendar.MONTH, dateB.get(Calendar.MONTH))
                set(Calendar.DAY_OF_MONTH, dateB.get(Calendar.DAY_OF_MONTH))
            }
            if (nextB.timeInMillis < today.timeInMillis) {
                nextB.set(Calendar.YEAR, nextB.get(Calendar.YEAR) + 1)
            }

            nextA.compareTo(nextB)
        }
    }

    fun buildRemainingTime(
        month: Int,
        day: Int,
        birthYear: Int? = null,
        isAnniversary: Boolean = false
    ): RemainingTime {
        val now = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
        val today = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }

        val next = nextOccurrence(month, day, now, today)
        // Age is the year of the next occurrence minus birthYear, for example 2025 minus 1990
        // gives 35; -1 marks an unknown year.
        val age = birthYear?.let { next.get(Calendar.YEAR) - it } ?: -1

        // Exact equality works because next was cloned from today; on any other date the two
        // differ by whole days.
        if (next.timeInMillis == today.timeInMillis) {
            return if (age != -1) {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_today_with_years)
                else
                    context.getString(R.string.birthday_today_with_years)
                RemainingTime(fmt.replace("[years]", age.toString()), true)
            } else {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_today)
                else
                    context.getString(R.string.birthday_today)
                RemainingTime(fmt, true)
            }
        }

        // Day 30 past today rolls into the next month when needed, and the end-of-day time makes
        // the limit inclusive: on March 10 it is April 9 at 23:59:59.999, so an occurrence on
        // April 9 still gets a day count.
        val thirtyDaysFromToday = Calendar.getInstance().apply {
            set(Calendar.YEAR, today.get(Calendar.YEAR))
            set(Calendar.MONTH, today.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) + 30)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }

        return if (next.before(thirtyDaysFromToday)) {
            // Counts days at 86,400,000 ms per day, rounded to the nearest, so a day made an hour
            // shorter or longer by daylight saving still counts as one.
            val remaining = Math.round((next.timeInMillis - today.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()

            // The placeholders [years], [n] and [date] in the resource strings are replaced with
            // the age, the day count and the formatted date.
            if (age != -1) {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_in_with_years)
                else
                    context.getString(R.string.birthday_in_with_years)
                RemainingTime(
                    fmt.replace("[years]", age.toString())
                        .replace("[n]", remaining.toString())
                        .replace("[date]", formatDate(next)),
                    false
                )
            } else {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_in)
                else
                    context.getString(R.string.birthday_in)
                RemainingTime(
                    fmt.replace("[n]", remaining.toString())
                        .replace("[date]", formatDate(next)),
                    false
                )
            }
        } else {
            // Occurrences more than thirty days ahead get only the date, never a day count.
            if (age != -1) {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_on_date_with_years)
                else
                    context.getString(R.string.birthday_on_date_with_years)
                RemainingTime(
                    fmt.replace("[years]", age.toString())
                        .replace("[date]", formatDate(next)),
                    false
                )
            } else {
                val fmt = if (isAnniversary)
                    context.getString(R.string.anniversary_on_date)
                else
                    context.getString(R.string.birthday_on_date)
                RemainingTime(fmt.replace("[date]", formatDate(next)), false)
            }
        }
    }
}
