/*
 * Handles a click by checking whether the purchase model allows remote use for the activity's
 * premium code. If it does, it opens the remote screen; if not, it shows an alert with a black
 * remote icon whose action opens the purchase screen.
 */
package com.bramerex.ui.launcher

import akme.getCompatVectorDrawable
import akme.getPremCode
import akme.showAlertWithAction
import akme.tint
import akme.unsafeRunAsyncWithLog
import android.graphics.Color
import android.view.View
import com.bramerex.R
import com.bramerex.models.Commands

class InitSlideContent13(private val activity: BrameRexActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.purchaseModel.canUseRemote(activity.getPremCode()))
            activity.navigationStatelessModel.send(Commands.OpenRemoteCommand(15001)).unsafeRunAsyncWithLog()
        else {
            // Show premium
            val remoteIcon = activity.resources.getCompatVectorDrawable(R.drawable.ic_remote_black_24dp)
            // If the drawable could not be loaded, tinting is skipped and the null icon is passed
            // to the alert as it is.
            remoteIcon?.tint(Color.BLACK)
            activity.showAlertWithAction(R.string.purchased, R.string.remote_title, R.string.purchase_title, remoteIcon) {
                activity.navigationStatelessModel.send(Commands.OpenPurchaseCommand(15002)).unsafeRunAsyncWithLog()
            }
        }
    }
}
