package com.bramerex.actors.camera

import android.arch.lifecycle.ViewModel
import arrow.effects.DeferredK
import arrow.effects.monad
import arrow.typeclasses.binding
import com.bramerex.models.Commands
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.toDeferred
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import java.util.Date

class CameraModel(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModel() {

  /**
   * Only the two camera commands are handled; any other command goes to toDeferred.
   */
  fun send(command: Commands): DeferredK<Unit> =
          when (command) {
            is Commands.SavePhotoFromCameraCommand ->
              DeferredK.monad().binding {
                // The bitmap is saved before the event because the event records the saved file's
                // path; if saving fails, binding stops and no event is written.
                val file = albumService.saveBitmap(command.bitmap).bind()
                repositoryService.saveEvent(Event(command.kidId, EventAction.TakePhotoAction, file.absolutePath, Date())).bind()
              } as DeferredK<Unit>
            is Commands.SaveVideoFromCameraCommand ->
              DeferredK.monad().binding {
                // The video file already exists here, so only its path is recorded.
                repositoryService.saveEvent(Event(command.kidId, EventAction.CaptureVideoAction, command.file.absolutePath, Date())).bind()
              } as DeferredK<Unit>
            else -> command.toDeferred()
          }
}
