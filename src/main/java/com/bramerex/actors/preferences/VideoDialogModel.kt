/*
 * Loads a kid's videos from two sources into videosState and deletes single videos, with every
 * step wrapped in IO that does nothing until run. send handles only the load and delete commands,
 * notification handles only the default failure, and anything else goes to its own toIO. viewState
 * goes to waiting before a load and to failed on a failure notification.
 */
package com.bramerex.actors.preferences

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
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class VideoDialogModel(
    val repositoryService: RepositoryService,
    val albumService: AlbumService
) : ViewModel() {
    val videosState = State<List<Video>>()
    val viewState = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadVideosCommand -> binding {
                viewState.waiting()
                // If either fetch fails, binding skips the later steps, so videosState is not
                // posted and viewState stays waiting.
                val videos = repositoryService.getVideos(command.kidId).bind()
                val albumVideos = albumService.getAlbumVideos(command.kidId).bind()
                // Album videos come first in the combined list, followed by the repository ones.
                val allVideos = albumVideos + videos
                videosState.postValue(allVideos)
                // success receives true only when both sources returned nothing, such as 0 album
                // and 0 repository videos.
                viewState.success(allVideos.isEmpty())
            }
            is Commands.DeleteVideoCommand -> binding {
                // Album videos are deleted through their path parsed as a Uri; every other storage
                // type is deleted through the repository.
                if (command.video.storageType is StorageVideo.AlbumStorageVideo) {
                    val uri = Uri.parse(command.video.path)
                    albumService.deleteFile(uri).bind()
                }
                else {
                    repositoryService.deleteVideo(command.video).bind()
                }
            }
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
