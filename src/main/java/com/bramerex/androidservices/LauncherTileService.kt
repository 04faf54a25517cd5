/*
 * A Quick Settings tile whose click shows a toast if this app is already the default launcher, and
 * otherwise opens the system default-apps settings screen.
 */
package com.bramerex.androidservices

import akme.isMyAppLauncherDefault
import akme.toast
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.TileService
import arrow.core.Try
import com.bramerex.R

class LauncherTileService : TileService() {
    override fun onClick() {
        super.onClick()
        if (isMyAppLauncherDefault()) {
            toast(R.string.kids_launcher_is_default_launcher_message)
        } else {
            // Try catches any non-fatal exception from startActivity, for example when no activity
            // handles the settings action. The result is discarded, so a failure is silently
            // ignored.
            Try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, which has no task of its own.
                startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
