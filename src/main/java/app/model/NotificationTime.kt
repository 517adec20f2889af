/*
 * A time of day for notifications; as a data class it compares by hour and minute.
 */
package app.model

data class NotificationTime(
    val hour: Int,
    val minute: Int
)
