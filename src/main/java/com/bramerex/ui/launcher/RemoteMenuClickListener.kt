/*
 * Opens the remote screen when canUseRemote accepts the premium code; otherwise it shows a
 * purchase alert whose action opens the purchase screen. Unlike the groups menu, there is no
 * promoted-app exception.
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

class RemoteMenuClickListener(private val activity : BrameRexActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val purchaseModel = this.activity.purchaseModel
        if (purchaseModel.canUseRemote(activity.getPremCode())) {
            this.activity.navigationStatelessModel.send(Commands.OpenRemoteCommand(15001)).unsafeRunAsyncWithLog()
        } else {
            val drawable = this.activity.resources.getCompatVectorDrawable(R.drawable.ic_medal_white_24dp)
            // A missing drawable is not tinted and is passed on as null.
            drawable?.tint(Color.BLACK)
            this.activity.showAlertWithAction(R.string.purchase_title, R.string.remote_purchase_message, R.string.purchase_show, drawable) {
                this.activity.navigationStatelessModel.send(Commands.OpenPurchaseCommand(15002)).unsafeRunAsyncWithLog()
            }
        }
    }
}
