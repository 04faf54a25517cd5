/*
 * Analytics is logged outside the IO, so it is recorded even when the launch fails. Inside the
 * binding, a failed navigation send stops the Firebase update from being sent.
 */
package com.bramerex.ui.launcher

import akme.getExternalVideoApp
import akme.openVideo
import akme.openVideoExternally
import akme.getPremCode
import akme.unsafeRunAsyncWithLog
import akme.useExternalVideos
import arrow.effects.extensions.io.monad.binding
import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.models.Video

/**
 * Opens a video, either in the configured external app or through navigation,
 * then pushes the updated app list to Firebase.
 */
internal class OpenVideoAction(
    private val activity: BrameRexActivity,
    private val videos: List<Video>
) : (Video, Int) -> Unit {
    override fun invoke(video: Video, position: Int) {
        activity.firebaseAnalytics.openVideo()
        binding {
            val externalVideoApp = activity.getExternalVideoApp()
            // The external app is used only when the option is on and an app is stored. Otherwise
            // navigation gets the whole list plus the position, for example five videos and
            // position 2, along with the kid colour, which may be null.
            if (activity.useExternalVideos() && externalVideoApp != null) {
                // A direct call that is not bound like the navigation command.
                activity.openVideoExternally(video.path, externalVideoApp)
            } else {
                !activity.navigationStatelessModel
                    .send(
                        Commands.OpenVideoCommand(
                            videos, position,
                            activity.launcherModel
                                .kidState
                                .getValue()
                                ?.color
                        )
                    )
            }

            !activity.launcherModel.send(
                Commands.FirebaseUpdateAppsCommand(
                    activity.purchaseModel.canUseRemote(activity.getPremCode()),
                    activity.androidId,
                    activity.getString(R.string.videos)
                )
            )
        }.unsafeRunAsyncWithLog()
    }
}
