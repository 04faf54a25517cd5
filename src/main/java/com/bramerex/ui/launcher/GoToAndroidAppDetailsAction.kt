/*
 * Opens this app's system details screen only after the PIN dialog succeeds; it first shows a
 * reminder toast and sends the ignore-killing-apps broadcast, then the navigation command.
 */
package com.bramerex.ui.launcher

import akme.longToast
import akme.sendIgnoreKillingAppsBroadcast
import akme.showPinDialog
import akme.unsafeRunAsyncWithLog

import com.bramerex.R
import com.bramerex.models.Commands

class GoToAndroidAppDetailsAction(private val activity: BrameRexActivity) : () -> Unit {
    override fun invoke() {
        activity.showPinDialog {
            activity.longToast(R.string.return_kids_launcher)
            activity.sendIgnoreKillingAppsBroadcast()
            activity.navigationStatelessModel.send(Commands.OpenBrameRexDetailsCommand).unsafeRunAsyncWithLog()
        }
    }
}
