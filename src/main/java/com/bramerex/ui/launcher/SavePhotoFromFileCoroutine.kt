package com.bramerex.ui.launcher

import arrow.effects.ForIO
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import arrow.typeclasses.MonadContinuation
import com.bramerex.models.Commands
import java.io.File

/** The photo taken by the camera app, saved and the photo list reloaded, as one IO. */
internal fun ImageResultLambda(file: File, activity: BrameRexActivity): IO<Unit> =
    binding { with(SavePhotoFromFileCoroutine(file, activity)) { invokeSuspend() } }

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
