/*
 * Turns camera commands into deferred IO actions. A photo's bitmap is first saved to the album,
 * then that file's path is recorded as an event. A video's existing file path is recorded
 * directly.
 */
package com.bramerex.actors.camera

import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import java.util.Date

class CameraModel(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModel() {

  /**
   * Only the two camera commands are handled; any other command goes to toIO.
   */
  fun send(command: Commands): IO<Unit> =
          when (command) {
            is Commands.SavePhotoFromCameraCommand ->
              binding {
                // Only the saved file from the returned pair is kept; the second element is
                // discarded.
                val (file, _) = albumService.saveBitmap(command.bitmap).bind()
                // Runs only after the save has completed, and the event is stamped with the
                // current time.
                repositoryService.saveEvent(Event(command.kidId, EventAction.TakePhotoAction, file.absolutePath, Date())).bind()
              }
            is Commands.SaveVideoFromCameraCommand ->
              binding {
                repositoryService.saveEvent(Event(command.kidId, EventAction.CaptureVideoAction, command.file.absolutePath, Date())).bind()
              }
            else -> command.toIO()
          }
}
