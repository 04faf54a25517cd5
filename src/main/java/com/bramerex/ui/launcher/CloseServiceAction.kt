/*
 * As a no-argument callable, asks for the PIN and then runs the quit steps against the held
 * activity, in a fixed order that ends with the default-launcher call.
 */
package com.bramerex.ui.launcher

import akme.longToast
import akme.openDefaultLauncher
import akme.sendIgnoreKillingAppsBroadcast
import akme.setDefaultLauncher
import akme.showPinDialog
import com.bramerex.R
import kotlin.jvm.functions.Function0

internal class CloseServiceAction(private val activity: BrameRexActivity): Function0<Unit> {

    override fun invoke() {
        // Nothing below runs unless the PIN dialog calls back this block.
        activity.showPinDialog {
            activity.longToast(R.string.quit_kids_launcher_message)
            activity.firebaseAnalytics.openDefaultLauncher(false)
            activity.sendIgnoreKillingAppsBroadcast()
            activity.setDefaultLauncher()
        }
    }

}
