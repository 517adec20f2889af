/*
 * Holds the date patterns a contact event may use, with Locale.US so that parsing does not change
 * with the device's default locale.
 */
package app.contacts

import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormats {

    /**
     * A new list on every call, since SimpleDateFormat is not thread-safe. "--MM-dd" is a date
     * with no year.
     */
    fun formats(): List<SimpleDateFormat> = listOf(
        SimpleDateFormat("yyyy-MM-dd", Locale.US),
        SimpleDateFormat("--MM-dd", Locale.US)
    )
}
