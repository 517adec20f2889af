package app.model

import java.util.Calendar

/**
 * A contact with its anniversary and birthday. Months are 0-based, as in Calendar.MONTH, and a
 * year is null where the date gives none. avatarUri is the photo thumbnail URI.
 */
data class Contact(
    val id: String,
    val name: String?,
    val anniversaryDate: Calendar?,
    val anniversaryYear: Int?,
    val anniversaryMonth: Int?,
    val anniversaryDay: Int?,
    val anniversary: String?,
    val avatarUri: String?,
    val birthdayDate: Calendar?,
    val birthdayYear: Int?,
    val birthdayMonth: Int?,
    val birthdayDay: Int?,
    val birthday: String?
)
