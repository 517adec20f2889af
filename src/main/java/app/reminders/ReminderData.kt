/*
 * Carries one alarm: its title, its moment as Calendar fields with a zero-based month, and whether
 * it is an anniversary, which toString leaves out.
 */
package app.reminders

data class ReminderData(
    val title: String,
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val isAnniversary: Boolean
) {
    override fun toString(): String {
        return """
            ReminderData: [
                title: $title,
                year: $year,
                month: $month,
                day: $day,
                hour: $hour,
                minute: $minute
            ]
        """.trimIndent()
    }
}
