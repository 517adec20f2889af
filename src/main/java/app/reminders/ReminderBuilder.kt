/*
 * Builds the list of reminder alarms for every contact from the contact list and the reminder
 * settings. getUpcomingReminders reads the settings once, then for each contact with a birthday or
 * anniversary, and with that kind of notification on, calls buildContactReminders. That method
 * places the date in this or next year at the chosen notification time and adds an on-the-day
 * entry and any enabled advance entries through buildOffsetReminder. Titles come from string
 * resources with [contact] and [age] filled in, and the result uses the same ReminderData type
 * that AlarmScheduler.scheduleAll takes.
 */
package app.reminders

import android.content.Context
import app.contacts.ContactReader
import app.contacts.ReminderSettings
import app.model.NotificationTime
import app.model.ReminderFlags
import com.svprdga.birthdays.R
import java.util.Calendar

internal class ReminderBuilder(
    private val context: Context,
    private val contactDataSource: ContactReader,
    private val preferencesRepo: ReminderSettings
) {

    /**
     * adjust is true when the reminder moves to next year, so the age is counted one higher: born
     * 1990 with realToday in 2024 gives "35" with adjust and "34" without.
     */
    private fun formatAge(birth: Calendar, adjust: Boolean, today: Calendar): String {
        return if (adjust) {
            (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR) + 1).toString()
        } else {
            (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)).toString()
        }
    }

    /**
     * Compares this year's date at the notification hour and minute with the current instant;
     * seconds and milliseconds come from the time of the call. Example: birthday today,
     * notification at 09:00, now 10:00 gives true.
     */
    private fun isOnOrBeforeToday(
        date: Calendar,
        today: Calendar,
        notificationTime: NotificationTime
    ): Boolean {
        val dateThisYear = Calendar.getInstance().apply {
            set(Calendar.YEAR, today.get(Calendar.YEAR))
            set(Calendar.MONTH, date.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, notificationTime.hour)
            set(Calendar.MINUTE, notificationTime.minute)
        }
        // Equal counts as passed, so a moment exactly now is sent to next year.
        return !dateThisYear.after(today)
    }

    /**
     * today is the current instant, used for the passed-or-not tests; realToday holds today's date
     * and supplies the year.
     */
    private fun buildContactReminders(
        date: Calendar,
        hasKnownYear: Boolean,
        contactName: String,
        today: Calendar,
        realToday: Calendar,
        notificationTime: NotificationTime,
        reminders: ReminderFlags,
        isAnniversary: Boolean = false
    ): List<ReminderData> {
        val notifications = mutableListOf<ReminderData>()

        // When this year's notification moment has already passed, the reminder goes to next year.
        val adjust = isOnOrBeforeToday(date, today, notificationTime)

        val year = if (adjust) {
            realToday.get(Calendar.YEAR) + 1
        } else {
            realToday.get(Calendar.YEAR)
        }

        // A lenient Calendar turns February 29 into March 1 when year is not a leap year.
        val dateForYear = Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, date.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, notificationTime.hour)
            set(Calendar.MINUTE, notificationTime.minute)
        }

        // The onDay and advance flags come from the settings read once in getUpcomingReminders.
        if (reminders.onDay()) {
            var title = ""

            // Only a known year yields an age; otherwise the plain message resource is used and
            // only [contact] is replaced.
            if (hasKnownYear) {
                val formatted = if (isAnniversary) {
                    context.getString(R.string.notification_anniversary_message_with_years)
                } else {
                    context.getString(R.string.notification_birthday_message_with_years)
                }
                title = formatted
                    .replace("[contact]", contactName)
                    .replace("[age]", formatAge(date, adjust, realToday))
            } else {
                val formatted = if (isAnniversary) {
                    context.getString(R.string.notification_anniversary_message)
                } else {
                    context.getString(R.string.notification_birthday_message)
                }
                title = formatted.replace("[contact]", contactName)
            }

            val dataNotification = ReminderData(
                title = title,
                year = dateForYear.get(Calendar.YEAR),
                month = dateForYear.get(Calendar.MONTH),
                day = dateForYear.get(Calendar.DAY_OF_MONTH),
                hour = dateForYear.get(Calendar.HOUR_OF_DAY),
                minute = dateForYear.get(Calendar.MINUTE),
                isAnniversary = isAnniversary
            )

            notifications.add(dataNotification)
        }

        // Advance reminders are independent; each enabled one adds at most one entry, with no age
        // in its title.
        if (reminders.oneDayBefore()) {
            val reminderOneDayBefore = buildOffsetReminder(contactName, dateForYear, 1, today, isAnniversary)
            reminderOneDayBefore?.let { notifications.add(it) }
        }

        if (reminders.threeDaysBefore()) {
            val reminderThreeDaysBefore = buildOffsetReminder(contactName, dateForYear, 3, today, isAnniversary)
            reminderThreeDaysBefore?.let { notifications.add(it) }
        }

        if (reminders.oneWeekBefore()) {
            val reminderOneWeekBefore = buildOffsetReminder(contactName, dateForYear, 7, today, isAnniversary)
            reminderOneWeekBefore?.let { notifications.add(it) }
        }

        if (reminders.twoWeeksBefore()) {
            val reminderTwoWeeksBefore = buildOffsetReminder(contactName, dateForYear, 14, today, isAnniversary)
            reminderTwoWeeksBefore?.let { notifications.add(it) }
        }

        return notifications.toList()
    }

    /**
     * Returns null for any offset other than 1, 3, 7 or 14, which are the only values
     * buildContactReminders passes.
     */
    private fun buildOffsetReminder(
        contactName: String,
        baseDate: Calendar,
        offsetDays: Int,
        today: Calendar,
        isAnniversary: Boolean
    ): ReminderData? {
        val title = when (offsetDays) {
            1 -> if (isAnniversary)
                context.getString(R.string.notification_anniversary_message_one_day)
            else
                context.getString(R.string.notification_birthday_message_one_day)
            3 -> if (isAnniversary)
                context.getString(R.string.notification_anniversary_message_three_days)
            else
                context.getString(R.string.notification_birthday_message_three_days)
            7 -> if (isAnniversary)
                context.getString(R.string.notification_anniversary_message_one_week)
            else
                context.getString(R.string.notification_birthday_message_one_week)
            14 -> if (isAnniversary)
                context.getString(R.string.notification_anniversary_message_two_weeks)
            else
                context.getString(R.string.notification_birthday_message_two_weeks)
            else -> null
        }
        if (title != null) {
            val formattedTitle = title.replace("[contact]", contactName)

            val cal = Calendar.getInstance().apply { timeInMillis = baseDate.timeInMillis }
            // Subtracting by DAY_OF_YEAR lets the date cross month and year boundaries, keeping
            // the notification hour and minute.
            cal.add(Calendar.DAY_OF_YEAR, -offsetDays)

            // An advance moment already past is pushed a year on. Example: birthday March 12 at
            // 09:00, now March 10 at noon, offset 3 gives March 9, which has passed, so March 9 of
            // next year is used.
            if (cal.before(today)) {
                cal.add(Calendar.YEAR, 1)
            }

            return ReminderData(
                title = formattedTitle,
                year = cal.get(Calendar.YEAR),
                month = cal.get(Calendar.MONTH),
                day = cal.get(Calendar.DAY_OF_MONTH),
                hour = cal.get(Calendar.HOUR_OF_DAY),
                minute = cal.get(Calendar.MINUTE),
                isAnniversary = isAnniversary
            )
        }

        return null
    }

    fun getUpcomingReminders(): List<ReminderData> {
        val contacts = contactDataSource.getContacts()
        val notifications = mutableListOf<ReminderData>()

        val isNotificationsEnabled = preferencesRepo.areNotificationsEnabled()
        val isAnniversaryNotificationsEnabled = preferencesRepo.areAnniversaryNotificationsEnabled()

        val today = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }

        // Same date as today, with its own time fields from getInstance; used only for its year
        // and as the base for the age.
        val todayClone = Calendar.getInstance().apply {
            set(Calendar.YEAR, today.get(Calendar.YEAR))
            set(Calendar.MONTH, today.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH))
        }

        val birthdayNotificationTime = preferencesRepo.getBirthdayTime()
        val anniversaryNotificationTime = preferencesRepo.getAnniversaryTime()

        val birthdayReminders = preferencesRepo.getReminders()
        val anniversaryReminders = preferencesRepo.getAnniversaryReminders()

        contacts.forEach { contact ->
            val birthdayDate = contact.birthdayDate

            // Birthday and anniversary reminders are built independently, each gated by its own
            // setting and date; a contact with a null name and an enabled date throws here.
            if (isNotificationsEnabled && birthdayDate != null) {
                val contactNotifications = buildContactReminders(
                    date = birthdayDate,
                    hasKnownYear = contact.birthdayYear != null,
                    contactName = contact.name!!,
                    today = today,
                    realToday = todayClone,
                    notificationTime = birthdayNotificationTime,
                    reminders = birthdayReminders,
                    isAnniversary = false
                )
                notifications.addAll(contactNotifications)
            }

            val anniversaryDate = contact.anniversaryDate

            if (isAnniversaryNotificationsEnabled && anniversaryDate != null) {
                val contactNotifications = buildContactReminders(
                    date = anniversaryDate,
                    hasKnownYear = contact.anniversaryYear != null,
                    contactName = contact.name!!,
                    today = today,
                    realToday = todayClone,
                    notificationTime = anniversaryNotificationTime,
                    reminders = anniversaryReminders,
                    isAnniversary = true
                )
                notifications.addAll(contactNotifications)
            }
        }

        // Entries are grouped per contact, birthday ones before anniversary ones, not sorted by
        // time.
        return notifications
    }
}
