/*
 * Holds the display text for time until a date, and whether that date is today.
 */
package app.reminders

data class RemainingTime(
    val label: String,
    val isToday: Boolean = false
)
