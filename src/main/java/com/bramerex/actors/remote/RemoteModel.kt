/*
 * Drives the remote screen by turning commands and notifications into deferred IO actions that
 * fill three states: the kid record, the parent devices for an Android id, and a view state that
 * starts idle. Loading devices marks the view waiting, then posts the list and calls success.
 * Notification setup runs three steps in order: get a token, get a notification key, then update
 * relations. A failure notification calls success with true.
 */
package com.bramerex.actors.remote

import akme.State
import akme.logD
import akme.success
import akme.waiting
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.ParentDevice
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.ApiService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class RemoteModel(
    val firebaseInstanceService: FirebaseInstanceService,
    val firebaseService: FirebaseService,
    val apiService: ApiService,
    val repositoryService: RepositoryService
) : ViewModel() {

    val kidState = State<Kid>()
    val parentDevicesState = State<List<ParentDevice>>()
    val viewState = State<ViewState>(ViewState(ViewItemState.IdleViewState))


    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            kidState.postValue(kid)
        }

        is Commands.LoadParentModelDevicesCommand -> binding {

            // This is set before the fetch so the view is waiting while it runs; if the fetch
            // fails, the success call below is never reached.
            viewState.waiting()

            val parentModelDevices = !firebaseService.getParentModelDevices(command.androidId)

            parentDevicesState.postValue(parentModelDevices)
            // The flag passed is whether the list is empty, so no devices gives success(true).
            viewState.success(parentModelDevices.isEmpty())
        }

        is Commands.FirebaseUpdateNotificationCommand -> binding {

            "Storing token on Remote Database".logD()
            val token = !firebaseInstanceService.getToken()
            "token received".logD()
            // Each step needs the one before it: the token feeds the key request, and the key name
            // and key it returns are stored with the android id.
            val response = !apiService.createNotificationKey(token)
            "response: ${response.notificationKeyName}".logD()
            !firebaseService.updateRelations(command.androidId, response.notificationKeyName, response.notificationKey)
        }
        else -> command.toIO()
    }

    fun notification(notification: Notifications): IO<Unit> = when (notification) {
        is Notifications.DefaultFailedNotification -> IO {
            // Wrapping this in IO means the state changes only when the returned IO runs.
            viewState.success(true)
        }
        else -> notification.toIO()
    }
}
