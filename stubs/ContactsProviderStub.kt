/*
 * Stand-in for Android's Contacts provider, which Robolectric does not have. It is registered for
 * the authority com.android.contacts and keeps the rows of the Data table in an in-memory SQLite
 * database. Queries run their projection, selection, arguments and sort order on that table.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric
import java.io.File

class ContactsProviderStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, " +
                "mimetype TEXT, data1 TEXT, data2 INTEGER, photo_thumb_uri TEXT)"
        )
        return true
    }

    /**
     * Every URI queries the one data table here, while the real Contacts provider serves different
     * tables by URI.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = db.query("data", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("data", null, values))

    /**
     * Updates and deletes change nothing and return 0 in this stub, while the real provider
     * applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        private val columns = listOf("contact_id", "display_name", "mimetype", "data1", "data2", "photo_thumb_uri")

        fun install(): ContactsProviderStub =
            Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)

        /**
         * One Data row a line: contact_id|display_name|mimetype|data1|data2|photo. An empty field
         * is null, a photo is a file path, and a line starting with # is skipped.
         */
        fun load(lines: List<String>) {
            val provider = install()
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                val values = ContentValues()
                line.split("|").zip(columns).forEach { (value, column) ->
                    when {
                        value.isEmpty() -> values.putNull(column)
                        column == "photo_thumb_uri" -> values.put(column, Uri.fromFile(File(value).absoluteFile).toString())
                        else -> values.put(column, value)
                    }
                }
                provider.insert(ContactsContract.Data.CONTENT_URI, values)
            }
        }
    }
}
