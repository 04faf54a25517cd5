/*
 * Maps each command to a deferred IO action for the video screen: loading the kid posts it to
 * kidState, and deleting a video removes it from the device album or from the repository. Any
 * other command falls through to toIO.
 */
package com.bramerex.actors.video

import akme.State
import android.net.Uri
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.StorageVideo
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class VideoModel(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModel() {
    val kidState: State<Kid?> = State()
    fun send(command: Commands): IO<Unit> = when(command) {
        is Commands.LoadKidCommand -> binding {
            // Inside binding, ! waits for this IO, so the kid is posted only after it succeeds.
            val kid = !repositoryService.getKidOrCreate()
            kidState.postValue(kid)
        }
        is Commands.DeleteVideoCommand -> binding {
            // Album videos are removed from the device album, others from the repository
            when (command.video.storageType) {
                is StorageVideo.AlbumStorageVideo -> {
                    // The stored path is parsed into a Uri because albumService.deleteFile takes
                    // one.
                    val uri = Uri.parse(command.video.path)
                    !albumService.deleteFile(uri)
                }
                else -> !repositoryService.deleteVideo(command.video)
            }
        }
        else -> command.toIO()
    }
}
