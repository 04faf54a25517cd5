/*
 * Backs a dialog that lists paint templates. Commands load or delete templates through the
 * repository, publish the list to templatesState and track progress in viewState, and a failure
 * notification moves viewState to failed. Each load or delete marks viewState waiting first and
 * then reports success with whether the reloaded list is empty. Deleting a path template removes
 * its file through the album service before the repository entry goes.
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
import com.bramerex.models.Notifications
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintType
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class TemplatePaintDialogModel(
    val repositoryService: RepositoryService,
    val albumService: AlbumService
) : ViewModel() {
    val templatesState = State<List<TemplatePaint>>()
    val viewState = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadTemplatesPaintCommand -> binding {
                viewState.waiting()
                val templateList = !repositoryService.getTemplatesPaint()
                templatesState.postValue(templateList)
                viewState.success(templateList.isEmpty())
            }

            is Commands.DeleteTemplatePaintCommand ->
                command.templatePaint.id?.let { id ->
                    binding {
                        viewState.waiting()
                        // Path templates also have a file on disk to remove
                        if (command.templatePaint.templateType == TemplatePaintType.PathTemplatePaintType) {
                            val uri = Uri.parse(command.templatePaint.data)
                            !albumService.deleteFile(uri)
                        }
                        // This runs only after the file removal, so if deleteFile fails the entry
                        // is kept and no success is posted.
                        !repositoryService.deleteTemplatesPaint(id)
                        // The list is fetched again rather than edited locally, so templatesState
                        // matches the repository after the delete.
                        val templateList = !repositoryService.getTemplatesPaint()
                        templatesState.postValue(templateList)
                        viewState.success(templateList.isEmpty())
                    }
                }
                    ?: IO.raiseError(AkmeException.RepositoryException("id not found"))

            else -> command.toIO()
        }

    fun notification(notification: Notifications): IO<Unit> =
        when (notification) {
            is Notifications.DefaultFailedNotification -> IO {
                viewState.failed(notification.ex)
            }

            else -> notification.toIO()
        }
}
