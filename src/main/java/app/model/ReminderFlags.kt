/*
 * Holds five reminder toggles behind read-only accessors. ContactsTest reads them back in
 * constructor order, from on the day to two weeks before, and compares that list with the stored
 * JSON array.
 */
package app.model

/**
 * Which reminders to set, in the order of the stored JSON array.
 */
class ReminderFlags(
    private val onDay: Boolean,
    private val oneDayBefore: Boolean,
    private val threeDaysBefore: Boolean,
    private val oneWeekBefore: Boolean,
    private val twoWeeksBefore: Boolean
) {
    fun onDay() = onDay

    fun oneDayBefore() = oneDayBefore

    fun threeDaysBefore() = threeDaysBefore

    fun oneWeekBefore() = oneWeekBefore

    fun twoWeeksBefore() = twoWeeksBefore
}
