/*
 * Handles a tap on an album position: logs a gallery-open analytics event right away, then builds
 * an IO program that sends an open-album command to the navigation model and then an app-update
 * command to the launcher model.
 */
package com.bramerex.ui.launcher

import akme.getPremCode
import akme.openGallery
import akme.unsafeRunAsyncWithLog
import arrow.effects.extensions.io.monad.binding
import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.models.PhotoAlbum

class OpenPhotoAction(
    private val activity: BrameRexActivity, private val photos: List<PhotoAlbum>
) : (Int) -> Unit {
    override fun invoke(selectedPosition: Int) {
        activity.firebaseAnalytics.openGallery()
        // The binding block only describes the two sends; they run when unsafeRunAsyncWithLog
        // starts it.
        binding {
            activity.navigationStatelessModel.send(
                Commands.OpenAlbumCommand(
                    photos,
                    selectedPosition
                )
            ).not()
            // Remote eligibility comes from the purchase model, checked against the activity's
            // current prem code.
            activity.launcherModel.send(
                Commands.FirebaseUpdateAppsCommand(
                    activity.purchaseModel.canUseRemote(
                        activity.getPremCode()
                    ),
                    activity.androidId,
                    activity.getString(R.string.photos)
                )
            ).not()
        }.unsafeRunAsyncWithLog()

    }
}
