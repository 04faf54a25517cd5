/*
 * Drives the paint screen by turning commands into deferred IO. It loads the kid and paint
 * templates into observable states, and it saves bitmaps from the camera or as templates, storing
 * each path with an event. viewState goes waiting then success during template loading, and
 * notification sets it to failed. Unhandled commands go to toIO.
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
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintType
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import java.util.Date

class PaintModel(
        val albumService: AlbumService,
        val repositoryService: RepositoryService
) : ViewModel() {

    val kidState = State<Kid>()
    val templatesState = State<List<TemplatePaint>>()
    /**
     * Starts idle, so observers see a defined state before any load.
     */
    val viewState = State<ViewState>(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands) = when (command) {
        is Commands.LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            kidState.postValue(kid)
        }

        is Commands.LoadTemplatesPaintCommand -> binding {
            viewState.waiting()
            val templates = !repositoryService.getTemplatesPaint()
            templatesState.postValue(templates)
            // Reached only if the template load succeeds. A failure ends the binding with
            // viewState still waiting, and only notification sets it to failed.
            viewState.success()
        }

        is Commands.SavePhotoFromCameraCommand -> binding {
            val file = !albumService.saveBitmap(command.bitmap)

            // The first element of saveBitmap's result is a file, and its absolute path is stored
            // in both the album entry and the event.
            val path = file.first.absolutePath
            !repositoryService.savePhotoAlbum(PhotoAlbum(null, path, ImageAlbumType.Paint, Date(), null))
            !repositoryService.saveEvent(Event(
                    command.kidId, EventAction.DrawPictureAction, path, Date()))
        }

        is Commands.SaveTemplatePaintCommand -> binding {
            val file = !albumService.saveBitmap(command.bitmap)
            val path = file.first.absolutePath
            !repositoryService.saveTemplatesPaint(TemplatePaint(null, path, TemplatePaintType.PathTemplatePaintType))
            // Unlike the camera branch, this event uses kid id 1 instead of an id taken from the
            // command.
            !repositoryService.saveEvent(Event(1, EventAction.TemplatePaintCreatedAction, path, Date()))
        }

        else -> command.toIO()
    }

    fun notification(notification: Notifications) = when (notification) {
        is Notifications.DefaultFailedNotification -> IO {
            viewState.failed(notification.ex)
        }
        else -> notification.toIO()
    }
}
