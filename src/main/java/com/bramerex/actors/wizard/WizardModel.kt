/*
 * Handles the setup wizard's load commands by running service IO actions and posting the results
 * into its State fields, which start null except for the two counters, which start at zero.
 * Nothing runs until the returned IO is run. Each branch posts only after its reads complete, and
 * unmatched commands go to toIO.
 */
package com.bramerex.actors.wizard

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AppSelectionState
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.toIO
import com.bramerex.services.AppService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import java.io.File

class WizardModel(val appService: AppService,
                  val contextService: ContextService,
                  val repositoryService: RepositoryService): ViewModel() {
    val appSelectionState = State<AppSelectionState?>()
    val kidState = State<Kid?>()
    val photosFromDevice = State<List<File>?>()
    /**
     * Counters start at 0 so they hold a number before any load command has run.
     */
    val photosCounterState = State<Int>(0)
    val videosCounterState = State<Int>(0)

    fun send(command: Commands): IO<Unit> = when(command) {
        is Commands.LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            kidState.postValue(kid)
        }
        is Commands.LoadAppsCommand -> binding {
            val installedApps = !appService.getApps()
            // Installed apps are read before the kid's configured apps, and both go into a single
            // AppSelectionState post.
            val configuredApps = !repositoryService.getApps(command.kidId)
            appSelectionState.postValue(AppSelectionState(installedApps, configuredApps))
        }
        is Commands.LoadPhotosCommand -> binding {
            val images = !repositoryService.getPhotoAlbum(command.kidId)
            // Only the size of the album is kept; an empty album posts 0.
            photosCounterState.postValue(images.size)
        }
        is Commands.LoadVideosCommand -> binding {
            val videos = !repositoryService.getVideos(command.kidId)
            videosCounterState.postValue(videos.size)
        }
        is Commands.LoadPhotosFromDeviceCommand -> binding {
            val photos = !contextService.getLastTakenPhotosOnDevice(command.count)
            photosFromDevice.postValue(photos)
        }
        else -> command.toIO()
    }
}
