/*
 * Reacts to a Firebase read of the RelationsDatabase. It sends the device id and the parent id
 * keys to GetNotificationKeysCommand and stores the returned strings as a set of notification
 * keys. Missing data, a failed command or a cancelled read is only logged.
 */
package com.bramerex.ui.launcher

import akme.logE
import akme.setNotificacionKeys
import android.content.res.Resources
import arrow.core.Either
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.bramerex.models.Commands
import com.bramerex.models.RelationsDatabase

class ReloadNotificationsKeysListener(private val activity: BrameRexActivity) :
    ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The let block ends with unsafeRunAsync, which returns Unit, so the Elvis branch runs
        // only when the snapshot holds no RelationsDatabase.
        dataSnapshot.getValue(RelationsDatabase::class.java)?.let { database ->
            activity.launcherModel
                .sendGettingListOfString(
                    Commands.GetNotificationKeysCommand(
                        activity.androidId,
                        database.parentIds.keys.toList()
                    )
                ).unsafeRunAsync {
                    when (it) {
                        is Either.Right -> {
                            // toSet drops duplicate keys.
                            activity.setNotificacionKeys(it.b.toSet())
                        }
                        is Either.Left ->
                            "Error getting tokens".logE(it.a)
                    }
                }
        }
            ?: "Error getting tokens".logE(Resources.NotFoundException("RelationsDatabase not found"))
    }

    override fun onCancelled(databaseError: DatabaseError) {
        "Error getting tokens".logE(databaseError.toException())
    }
}
