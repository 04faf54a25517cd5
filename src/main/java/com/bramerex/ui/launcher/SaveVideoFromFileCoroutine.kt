package com.bramerex.ui.launcher

import arrow.effects.ForIO
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import arrow.typeclasses.MonadContinuation
import com.bramerex.models.Commands
import java.io.InputStream

/** The video recorded by the camera app, saved and the video list reloaded, as one IO. */
internal fun StreamResultLambda(stream: InputStream, activity: BrameRexActivity): IO<Unit> =
    binding { with(SaveVideoFromFileCoroutine(stream, activity)) { invokeSuspend() } }

/** Saves the picked video stream and then reloads the video list. */
internal class SaveVideoFromFileCoroutine(
    private val stream: InputStream,
    private val activity: BrameRexActivity
) {
    suspend fun MonadContinuation<ForIO, *>.invokeSuspend() {
        !activity.launcherModel.send(
            Commands.SaveVideoFromFileCommand(inputStream = stream)
        )
        // The reload waits for the save, so the list includes the new video. A failed save skips
        // it.
        !activity.launcherModel.send(
            Commands.LoadVideosCommand()
        )
    }
}
