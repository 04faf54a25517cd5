/*
 * Handles an app that failed to open. An error dialog in the kid's colour, with a PIN button and
 * no cancel, leads to a PIN dialog. After a valid PIN the camera app starts the camera permission
 * flow; any other app gets a FixOpenAppErrorDialog whose delete option removes the app's component
 * and reloads the apps.
 */
package com.bramerex.ui.launcher

import akme.launchCameraPermissions
import akme.unsafeRunAsyncWithLog
import android.os.Bundle
import com.bramerex.R
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.TypeApplication
import com.bramerex.ui.commons.dialogs.BrameRexDialog
import com.bramerex.ui.commons.dialogs.PINDialog
import com.bramerex.ui.launcher.dialog.FixOpenAppErrorDialog

class OpenAppLambda(private val activity: BrameRexActivity): (Application) -> Unit {

    override fun invoke(app: Application) {
        val dialog = BrameRexDialog()
        val args = Bundle()
        val color = activity.launcherModel.kidState.getValue()?.color
                ?: 0
        args.putInt("colorDialogKey", color)
        args.putString("titleDialogKey", activity.getString(R.string.app_open_error_title))
        args.putString("messageDialogKey", activity.getString(R.string.app_open_error_message, app.name))
        args.putString("okDialogKey", activity.getString(R.string.pin))
        args.putBoolean("showCancelDialogKey", false)
        dialog.arguments = args
        // Each dialog is created and shown from the previous dialog's callback, so the steps run
        // strictly in order.
        dialog.onPositiveAction = {
            val pinDialog = PINDialog()
            pinDialog.onPinValidated = {
                if (app.isBrameRexApp(TypeApplication.KidLauncherApplications.Camera))
                    activity.launchCameraPermissions(0)
                else {
                    val fixDialog = FixOpenAppErrorDialog()
                    fixDialog.onDeleteApp = {
                        activity.repositoryModel.send(Commands.DeleteAppComponentCommand(app.packageName, app.className)).unsafeRunAsync {
                            // Apps reload only when the delete returns Right; a Left leaves the
                            // list as it is.
                            if (it.isRight())
                                activity.launcherModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
                        }
                    }
                    fixDialog.show(activity.supportFragmentManager, "fix_dialog")
                }
            }
            pinDialog.show(activity.supportFragmentManager, "pin_dialog")
        }
        dialog.show(activity.supportFragmentManager, "dialog")
    }
}
