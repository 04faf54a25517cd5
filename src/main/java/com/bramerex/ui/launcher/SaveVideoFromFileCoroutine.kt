package com.bramerex.ui.launcher

import arrow.effects.ForIO
import arrow.typeclasses.MonadContinuation
import com.bramerex.models.Commands
import java.io.InputStream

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
