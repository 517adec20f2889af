/*
 * Reads contacts from the Android contacts provider with three queries: one for anniversary rows,
 * one for birthday rows, and one over all data rows for ids and names. getContacts runs the two
 * event queries first and indexes their Contacts by id. It then builds one Contact per data row
 * from the matching raw date strings and avatar URI. All parsing goes through ContactFactory, and
 * rows it rejects are logged and skipped, while a null cursor from any query makes the method
 * throw.
 */
package app.contacts

import app.model.Contact
import android.content.Context
import android.provider.ContactsContract
import app.logging.AppLogger

internal class ContactReader(
        private val context: Context,
        private val contactFactory: ContactFactory
) {

    fun getContacts(): List<Contact> {
        // Both lists are read before the main query, and either call throws on a null cursor,
        // which ends getContacts as well.
        val anniversariesList = getAnniversaries()
        val birthdaysList = getBirthdays()

        val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                ContactQuery.projection(),
                null, null, null)

        // Keyed by id, so if one id has several rows, the last one in the query's sort order wins.
        val anniversaries = mutableMapOf<String, Contact>().apply {
             anniversariesList.forEach {
                put(it.id, it)
            }
        }

        val birthdays = mutableMapOf<String, Contact>().apply {
            birthdaysList.forEach {
                put(it.id, it)
            }
        }

        if (cursor != null) {
            val contacts = mutableListOf<Contact>()

            while(cursor.moveToNext()) {
                // Columns are read by position, so indexes 0 and 1 must stay in step with
                // ContactQuery.projection().
                val id = cursor.getLong(0).toString()
                val name = cursor.getString(1)

                val anniversary = if (anniversaries.containsKey(id)) anniversaries[id]?.anniversary else null
                val anniversaryAvatarUri = if(anniversaries.containsKey(id)) anniversaries[id]?.avatarUri else null

                // Only raw strings are taken from these maps, so the factory parses each date
                // again for this row.
                val birthday = if(birthdays.containsKey(id)) birthdays[id]?.birthday else null
                // Example: an id with a birthday entry whose avatar URI is null keeps a null
                // avatar even if its anniversary entry has one.
                val birthdayAvatarUri = if(birthdays.containsKey(id)) birthdays[id]?.avatarUri else null

                // A birthday entry's avatar URI wins; the anniversary's is only used when there is no birthday entry
                val avatarUri = if (birthdays.containsKey(id)) birthdayAvatarUri else anniversaryAvatarUri

                try {
                    // A null name makes name!! throw inside the try, so that row is logged and
                    // skipped like a bad date.
                    val contact = contactFactory.createContact(id, name!!, anniversary, birthday, avatarUri)
                    contacts.add(contact)
                } catch (ex: Exception) {
                    AppLogger.log("Could not parse contact with name: $name")
                }
            }
            cursor.close()

            return contacts
        } else {
            throw Exception("Unable to retrieve contacts, returned cursor is null")
        }
    }

    fun getBirthdays(): MutableList<Contact> {
        val result = mutableListOf<Contact>()

        val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                BirthdayQuery.projection(),
                "mimetype = ? AND data2 = 3",
                BirthdayQuery.selectionArgs(),
                BirthdayQuery.sortOrder())

        if (cursor != null) {
            while(cursor.moveToNext()) {
                val id = cursor.getLong(0).toString()
                val name = cursor.getString(1)
                // Column 2 is the raw date string and column 3 the avatar URI; both go to the
                // factory unchanged.
                val birthday = cursor.getString(2)
                val avatarUri = cursor.getString(3)

                try {
                    // Only the birthday argument is set, so these Contacts have null anniversary
                    // fields, and getContacts reads just their birthday and avatarUri.
                    result.add(contactFactory.createContact(id, name!!, null, birthday, avatarUri))
                } catch (ex: Exception) {
                    AppLogger.log("Could not parse contact with name: $name")
                }
            }

            cursor.close()
        } else {
            throw Exception("Unable to retrieve contacts, returned cursor is null")
        }

        return result
    }

    fun getAnniversaries(): MutableList<Contact> {
        val anniversaries = mutableListOf<Contact>()

        val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                AnniversaryQuery.projection(),
                "mimetype = ? AND data2 = 1",
                AnniversaryQuery.selectionArgs(),
                AnniversaryQuery.sortOrder())

        if (cursor != null) {

            while(cursor.moveToNext()) {
                val id = cursor.getLong(0).toString()
                val name = cursor.getString(1)
                val anniversary = cursor.getString(2)
                val avatarUri = cursor.getString(3)

                // The factory parses the date here, so an entry with an unparseable date is
                // dropped, and getContacts then finds neither a date nor an avatar URI for that id.
                try {
                    anniversaries.add(contactFactory.createContact(id, name!!, anniversary, null, avatarUri))
                } catch (ex: Exception) {
                    AppLogger.log("Could not parse contact with name: $name")
                }
            }

            cursor.close()
        } else {
            throw Exception("Unable to retrieve contacts, returned cursor is null")
        }

        return anniversaries
    }
}
