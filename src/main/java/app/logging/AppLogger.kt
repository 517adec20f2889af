/*
 * Writes debug messages to the Android log under the tag "birthdays", which ContactsTest reads
 * back through ShadowLog.
 */
package app.logging

import android.util.Log

object AppLogger {

    fun log(message: String) {
        Log.d("birthdays", message)
    }
}
