/*
 * Turns commands from the photo editor screen into lazy IO actions. They load photo albums and the
 * kid record, or save a camera bitmap as an editor photo and log an event for it. Results are
 * published through the State holders, which the view observes. Each branch of send only describes
 * its work, and the steps inside run in order when the caller runs the IO. The notification method
 * reports a failure by moving viewState to its failed state.
 */
package com.bramerex.actors.preferences

import akme.State
import akme.failed
import akme.success
import akme.waiting

import androidx.lifecycle.ViewModel

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.bramerex.models.Commands
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

import java.util.Date

class PhotosEditorModel(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModel() {
    val photosState = State<List<PhotoAlbum>>()
    val kidState = State<Kid>()
    val viewState = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadPhotosCommand -> binding {
                // Sets viewState to waiting before the repository call, so the view can show
                // progress while the albums load.
                viewState.waiting()
                val photos = repositoryService.getPhotoAlbumByType(command.kidId, ImageAlbumType.Photo).bind()
                photosState.postValue(photos)
                // Passes whether the list is empty, so zero albums gives true.
                viewState.success(photos.isEmpty())
            }
            is Commands.LoadKidCommand -> binding {
                val kid = repositoryService.getKidOrCreate().bind()
                kidState.postValue(kid)
            }
            is Commands.SavePhotoFromCameraCommand -> binding {
                // Only the saved file is used, and the second part of the result is dropped.
                val (file, _) = albumService.saveBitmap(command.bitmap).bind()
                // The same absolute path goes into both the album record and the event, which
                // links the two records.
                val fullPath = file.absolutePath
                // the album id is left to its default value
                repositoryService.savePhotoAlbum(
                    PhotoAlbum(file = fullPath, photoType = ImageAlbumType.PhotoEditor, date = Date(), orientation = null)).bind()
                // Runs only after the album save has finished; if an earlier step fails, the
                // binding stops and no event is written.
                repositoryService.saveEvent(
                    Event(command.kidId, EventAction.PhotoEditedAction, fullPath, Date())).bind()
            }
            else -> command.toIO()
        }

    fun notification(notification: Notifications): IO<Unit> =
        when (notification) {
            is Notifications.DefaultFailedNotification -> IO { viewState.failed(notification.ex) }
            else -> notification.toIO()
        }
}
