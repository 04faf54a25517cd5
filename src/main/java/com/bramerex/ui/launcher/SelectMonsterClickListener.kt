/*
 * On each click, shows a new SelectMonsterDialog; when it is dismissed, Commands.LoadKidCommand
 * goes to the activity's launcherModel and runs asynchronously with logging.
 */
package com.bramerex.ui.launcher

import akme.unsafeRunAsyncWithLog

import android.view.View

import com.bramerex.models.Commands
import com.bramerex.ui.launcher.dialog.SelectMonsterDialog

class SelectMonsterClickListener(private val activity: BrameRexActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = SelectMonsterDialog()
        // Assigned before show, so the callback is in place whenever the dialog closes.
        dialog.onDismiss = {
            activity.launcherModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
        }
        dialog.show(activity.supportFragmentManager, "dialog")
    }
}
