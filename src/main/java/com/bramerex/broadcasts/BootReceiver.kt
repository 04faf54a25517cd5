/*
 * Saves a screen-on event when the device reports a boot through one of the listed actions, and
 * logs a debug line either way.
 */
package com.bramerex.broadcasts

import akme.logD
import akme.unsafeRunAsyncWithLog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import arrow.effects.fix
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.services.RepositoryService
import java.util.Date

class BootReceiver : BroadcastReceiver() {

    private val repositoryService: RepositoryService = RepositoryService()

    /**
     * Covers the standard boot action plus two quick-boot variants.
     */
    val bootActions = listOf(
        "android.intent.action.BOOT_COMPLETED",
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON"
    )

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if(action!=null && bootActions.contains(action)) {
            "Booting Completed".logD()
            // The event is stored with id 1, empty text and the current time. fix() narrows the
            // repository's higher-kinded result to IO so it can be run asynchronously.
            repositoryService.saveEvent(Event(1,EventAction.TurnOnScreenAction, "", Date())).fix().unsafeRunAsyncWithLog()
        }else {
            "Booting Completed but $action not found".logD()
        }
    }
}
