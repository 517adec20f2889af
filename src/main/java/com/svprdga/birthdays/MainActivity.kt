/*
 * Entry activity: on create it checks READ_CONTACTS and either syncs at once or asks for the
 * permission. It syncs later, from the result callback, only if the first result is a grant.
 */
package com.svprdga.birthdays

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.svprdga.birthdays.receiver.SyncReceiver

/**
 * Asks for READ_CONTACTS when it is missing. Once it is granted, the same broadcast as the periodic
 * sync schedules every reminder.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            sync()
        } else {
            // Request code 1 is not checked in onRequestPermissionsResult, so any request result
            // can lead to a sync.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 1)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, gives null here, so no sync
        // happens.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) sync()
    }

    private fun sync() {
        // An explicit broadcast to SyncReceiver, so the reading and scheduling run in that
        // receiver, not in the activity.
        sendBroadcast(Intent(this, SyncReceiver::class.java))
    }
}
