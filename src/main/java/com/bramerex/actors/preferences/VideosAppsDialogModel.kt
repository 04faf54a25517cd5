/*
 * Loads the applications returned by AppService.getAppsForVideo into appsState and tracks progress
 * in viewState, with each step deferred in IO until run. send handles only the load command, and
 * notification handles only the default failure, which moves viewState to failed. Other commands
 * and notifications are passed to their own toIO.
 */
package com.bramerex.actors.preferences

import akme.State
import akme.failed
import akme.success
import akme.waiting
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Notifications
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AppService

class VideosAppsDialogModel(
    val appService: AppService
) : ViewModel() {
    val appsState = State<List<Application>>()
    val viewState = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadAppsCommand -> binding {
                viewState.waiting()
                // A failed fetch stops the binding here, leaving viewState in waiting.
                val packages = appService.getAppsForVideo().bind()
                appsState.postValue(packages)
                // success takes no emptiness flag here, unlike the video dialog.
                viewState.success()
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
