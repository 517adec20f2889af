/*
 * Turns a contact's raw anniversary and birthday strings into a Contact, parsing each with the
 * first entry of DateFormats.formats() that accepts it. Both dates go through identical steps,
 * each filling its own Calendar and its own year, month and day values, and the raw strings are
 * passed on unchanged beside the parsed parts. A null date string leaves all four of its values
 * null. A non-null string that no format accepts makes the method throw instead of returning a
 * partial Contact.
 */
package app.contacts

import app.model.Contact
import java.text.ParseException
import java.util.Calendar

internal class ContactFactory {

    fun createContact(systemId: String,
                      name: String,
                      anniversary: String?,
                      birthday: String?,
                      avatarUri: String?): Contact {
        var anniversaryDate: Calendar? = null
        var anniversaryYear: Int? = null
        var anniversaryMonth: Int? = null
        var anniversaryDay: Int? = null

        if (anniversary != null) {
            val calendar = Calendar.getInstance()
            anniversaryDate = calendar
            var found = false
            // Formats are tried in list order and the loop stops at the first successful parse, so
            // an earlier pattern wins when several accept the same text.
            for (format in DateFormats.formats()) {
                try {
                    calendar.time = format.parse(anniversary)
                } catch (ex: ParseException) {
                    continue
                }
                // Calendar.MONTH is zero-based: "--05-17" parsed with "--MM-dd" gives month 4, day
                // 17 and a null year.
                anniversaryMonth = calendar[Calendar.MONTH]
                anniversaryDay = calendar[Calendar.DAY_OF_MONTH]

                // The "--MM-dd" format carries no year
                anniversaryYear =
                    if (format.toPattern() == "--MM-dd") null
                    else calendar[Calendar.YEAR]

                found = true
                break
            }

            if (!found) throw Exception("Could not parse contact with name: $name")
        }

        var birthdayDate: Calendar? = null
        var birthdayYear: Int? = null
        var birthdayMonth: Int? = null
        var birthdayDay: Int? = null

        if (birthday != null) {
            val calendar = Calendar.getInstance()
            birthdayDate = calendar
            var found = false

            for (format in DateFormats.formats()) {
                try {
                    calendar.time = format.parse(birthday)
                } catch (ex: ParseException) {
                    continue
                }
                birthdayMonth = calendar[Calendar.MONTH]
                birthdayDay = calendar[Calendar.DAY_OF_MONTH]

                birthdayYear =
                    if (format.toPattern() == "--MM-dd") null
                    else calendar[Calendar.YEAR]

                found = true
                break
            }

            if (!found) throw Exception("Could not parse contact with name: $name")
        }

        return Contact(systemId,
                name,
                anniversaryDate,
                anniversaryYear,
                anniversaryMonth,
                anniversaryDay,
                anniversary,
                avatarUri,
                birthdayDate,
                birthdayYear,
                birthdayMonth,
                birthdayDay,
                birthday)
    }
}
