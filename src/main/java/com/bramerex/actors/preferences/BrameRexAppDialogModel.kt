/*
 * Drives an app-selection dialog: send and notification turn messages into deferred IO effects
 * whose results land in two observable State holders. For LoadKidLauncherAppsCommand the binding
 * block calls waiting on viewState and reads the kid's existing apps from the repository. It then
 * posts the full launcher catalogue alongside the entries not yet assigned, and calls success.
 * DefaultFailedNotification moves viewState to failed, and every other message is passed to toIO.
 * Nothing happens until the caller runs the returned IO.
 */
package com.bramerex.actors.preferences

import akme.State
import akme.failed
import akme.success
import akme.waiting
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AppSelectionState
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Notifications
import com.bramerex.models.TypeApplication
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class BrameRexAppDialogModel(val repositoryService: RepositoryService) : ViewModel() {

    val appSelectionState: State<AppSelectionState> = State()
    val viewState: State<ViewState> = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadKidLauncherAppsCommand -> {
                binding {
                    viewState.waiting()
                    // bind waits for the repository read, and if that read fails the block stops,
                    // so neither the post nor success runs. Example: if the kid owns types A and B
                    // and the catalogue is A, B, C, the second list holds only C.
                    repositoryService.getBrameRexApps(command.kidId).bind()
                        .let { brameRexApps ->
                            brameRexApps.map { k -> k.typeApplication }
                                .let {excluded ->
                                    TypeApplication.KidLauncherApplications.all()
                                        .let {all ->
                                            // All launcher apps, and those the kid doesn't have yet
                                            appSelectionState.postValue(AppSelectionState(Application.getApplications(all), Application.getApplications(all.filter { allFilter -> !excluded.contains(allFilter) })))
                                            viewState.success()
                                        }
                                }
                        }
                }
            }

            else -> command.toIO()
        }

    fun notification(notification: Notifications): IO<Unit> =
        when (notification) {
            is Notifications.DefaultFailedNotification -> {
                // Wrapped in IO so the state change waits until the caller runs the effect.
                IO {viewState.failed(notification.ex)}
            }

            else -> {
                notification.toIO()
            }
        }
}
