/*
 * Launches an app chosen in the launcher. Promoted apps go to their own command; the camera app
 * first asks for photo or video through SelectCameraDialog; all other apps launch at once. A
 * launch binds the open command and then the Firebase app-list update in one IO, so the update is
 * sent only after opening succeeds, and a failure goes to FlowErrorHandler.
 */
package com.bramerex.ui.launcher

import akme.getPremCode
import akme.openApp
import akme.setVideoCameraApp
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import android.graphics.Color
import android.os.Bundle
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.TypeApplication
import com.bramerex.ui.launcher.dialog.SelectCameraDialog

/**
 * Receives the app whose launch and package-name fallback both failed.
 */
typealias FlowAppError = (Application) -> Unit

class OpenAppAction(
    internal val activity: BrameRexActivity,
    internal val flowError: FlowAppError
) : (Application) -> Unit {
    override fun invoke(app: Application) {
        val launchApp = {
            binding {
                activity.navigationStatelessModel.send(Commands.OpenAppCommand(app)).not()
                activity.launcherModel.send(
                    Commands.FirebaseUpdateAppsCommand(
                        activity.purchaseModel.canUseRemote(activity.getPremCode()),
                        activity.androidId,
                        app.name
                    )
                ).not()

            }.unsafeRunAsyncWithException(FlowErrorHandler(this, app))
        }


        activity.firebaseAnalytics.openApp(app)
        // The is check smart-casts typeApplication so that its appPromoted code can be read.
        if (app.typeApplication is TypeApplication.KidLauncherAppPromoted) {
            activity.navigationStatelessModel.send(Commands.OpenAppPromotedCommand(app.typeApplication.appPromoted.code))
                .unsafeRunAsyncWithLog()
        } else if (app.isBrameRexApp(TypeApplication.KidLauncherApplications.Camera)) {
            // Let the user pick photo or video camera before launching
            SelectCameraDialog().apply {
                arguments = Bundle().apply {
                    putInt(
                        "colorKey",
                        this@OpenAppAction.activity.launcherModel.kidState.getValue()?.color ?: Color.TRANSPARENT
                    )
                }
                onDismiss = { typeSelected ->
                    this@OpenAppAction.activity.setVideoCameraApp(typeSelected == SelectCameraDialog.CameraTypes.Video)
                    launchApp()
                }
            }.show(activity.supportFragmentManager, "dialog")
        } else {
            launchApp()
        }

    }
}
