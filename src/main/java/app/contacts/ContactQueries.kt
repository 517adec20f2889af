/*
 * Supplies projections, a selection argument and a sort order for contact queries. The event
 * projection keeps columns 0 and 1 the same as ContactQuery's, so rows from either query read the
 * id and name at the same indexes.
 */
package app.contacts

import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.Data

/**
 * Column 0 is the contact id and column 1 the display name, so that every query matches by id.
 */
internal object ContactQuery {

    fun projection(): Array<String> = arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME)
}

/**
 * Event rows: column 2 is the event's date and column 3 the contact's photo thumbnail URI.
 */
internal open class EventQuery {

    fun projection(): Array<String> =
        arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Event.START_DATE, Data.PHOTO_THUMBNAIL_URI)

    /**
     * The one argument is the contact event MIME type, so the selection it fills keeps only event
     * rows.
     */
    fun selectionArgs(): Array<String> = arrayOf(Event.CONTENT_ITEM_TYPE)

    /**
     * Rows come back ordered by display name.
     */
    fun sortOrder(): String = Data.DISPLAY_NAME
}

internal object BirthdayQuery : EventQuery()

internal object AnniversaryQuery : EventQuery()
