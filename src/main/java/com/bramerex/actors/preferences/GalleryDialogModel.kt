/*
 * Turns gallery commands into deferred IO actions that load, add or delete a child's album photos
 * and publish the outcome through two observable states. Nothing runs until the caller executes
 * the returned IO. Each handled command sets viewState to waiting, does its service calls in
 * sequence, then re-reads the album from the repository. The fresh list goes to photosState, and
 * viewState gets a success flagged by whether the list is empty. Failure notifications are routed
 * into viewState separately.
 */
package com.bramerex.actors.preferences

import akme.AkmeException
import akme.State
import akme.failed
import akme.success
import akme.waiting
import android.net.Uri
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.Notifications
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import java.util.Date

internal class GalleryDialogModel(val repositoryService: RepositoryService
                                  , val albumService: AlbumService) : ViewModel() {

    /***
     * PUBLISH MODEL STATE
     */
    val photosState = State<List<PhotoAlbum>>()
    /**
     * Starts idle, so observers see a defined state before any command runs.
     */
    val viewState: State<ViewState> = State(ViewState(ViewItemState.IdleViewState))

    /***
     * SEND COMMAND
     */
    infix fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.LoadPhotosCommand -> binding {
            viewState.waiting()
            val photos: List<PhotoAlbum> = repositoryService.getPhotoAlbum(command.kidId).bind()
            photosState.postValue(photos)
            // The empty flag lets the view tell "no photos yet" apart from "loaded".
            viewState.success(photos.isEmpty())
        }
        is Commands.SavePhotoCommand -> binding {
            viewState.waiting()
            // Each stream is copied and then saved in order; a failed bind aborts the remaining
            // streams and skips the reload.
            command.inputStream.map {
                // The pair's first is the copied file, stored by absolute path, and its second is
                // the orientation.
                albumService.copyPhoto(command.kidId, it!!).bind()
                        .let { pair ->
                            repositoryService.savePhotoAlbum(PhotoAlbum(file = pair.first.absolutePath,
                                    photoType = ImageAlbumType.Photo,
                                    date = Date(),
                                    orientation = pair.second)).bind()
                        }
            }
            // The list is re-read rather than appended to, so saved rows keep whatever ids the
            // repository assigns.
            val photos = repositoryService.getPhotoAlbum(command.kidId).bind()
            photosState.postValue(photos)
            viewState.success(photos.isEmpty())
        }
        is Commands.DeletePhotoCommand -> command.photoAlbum.id?.let { photoAlbumId ->
            binding {
                viewState.waiting()
                // The file is removed before the row, so if deletion fails the record survives and
                // the reload is skipped.
                albumService.deleteFile(Uri.parse(command.photoAlbum.file)).bind()
                repositoryService.deletePhotoAlbums(photoAlbumId).bind()
                val photos = repositoryService.getPhotoAlbum(command.kidId).bind()
                photosState.postValue(photos)
                viewState.success(photos.isEmpty())
            }
        } ?: IO.raiseError(AkmeException.RepositoryException("id not found"))
        else -> command.toIO()
    }

    /***
     * SEND NOTIFICATION
     */

    infix fun notification(notification: Notifications): IO<Unit> = when (notification) {
        is Notifications.DefaultFailedNotification -> IO { viewState.failed(notification.ex) }
        else -> notification.toIO()
    }
}
