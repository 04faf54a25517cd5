package com.bramerex.ui.launcher

import arrow.effects.ForIO
import arrow.typeclasses.MonadContinuation
import com.bramerex.models.Commands
import java.io.File

/** Saves the picked photo file and then reloads the photo list. */
internal class SavePhotoFromFileCoroutine(
    private val file: File,
    private val activity: BrameRexActivity
) {
    suspend fun MonadContinuation<ForIO, *>.invokeSuspend() {
        !activity.launcherModel.send(
            Commands.SavePhotoFromFileCommand(file = file)
        )
        // Bound after the save, so the reload sees the new photo. A failed save skips the reload.
        !activity.launcherModel.send(
            Commands.LoadPhotosCommand()
        )
    }
}
