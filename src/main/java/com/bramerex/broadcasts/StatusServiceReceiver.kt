/*
 * Handles two custom actions, quit and details. Each first collapses the notification bar and then
 * branches on whether this app is the default launcher. If it is, the work is passed on through
 * another broadcast. Otherwise, quit kills the service through a broadcast and details opens the
 * system app-info screen.
 */
package com.bramerex.broadcasts

import akme.hideNotificationsBar
import akme.isMyAppLauncherDefault
import akme.killServiceBroadcast
import akme.sendAccessDetailBroadcast
import akme.sendCloseServiceBroadcast
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class StatusServiceReceiver : BroadcastReceiver() {

    companion object {
        const val quitBrameRexAction = "com.bramerex.quit_kids_launcher_action"
        const val detailsAction = "com.bramerex.details_action"
    }

    override fun onReceive(c: Context?, intent: Intent?) {
        val action = intent?.action
        // A missing context or action ends handling, and unrecognised actions match no branch and
        // are ignored.
        if (c != null && action != null) {
            when (action) {
                quitBrameRexAction -> {
                    c.hideNotificationsBar()
                    when {
                        c.isMyAppLauncherDefault() -> c.sendCloseServiceBroadcast()
                        else -> c.killServiceBroadcast()
                    }
                }
                detailsAction -> {
                    c.hideNotificationsBar()
                    when {
                        c.isMyAppLauncherDefault() -> c.sendAccessDetailBroadcast()
                        else -> {
                            val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // NEW_TASK is required because a receiver's context is not an
                            // activity.
                            appDetailsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // The package URI is hard-coded rather than read from the context.
                            appDetailsIntent.data = Uri.parse("package:com.bramerex")
                            c.startActivity(appDetailsIntent)
                        }

                    }
                }
            }

        }
    }
}
