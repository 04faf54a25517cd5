/*
 * View model for choosing a group's apps. send maps each command to a deferred IO that reads or
 * writes through the app and repository services and posts results into the observable states.
 * Nothing runs until the returned IO is executed. notification turns a failure notification into a
 * failed view state.
 */
package com.bramerex.actors.preferences

import akme.State
import akme.failed
import akme.success
import akme.waiting
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.AppSelectionState
import com.bramerex.models.Commands
import com.bramerex.models.GroupApp
import com.bramerex.models.Notifications
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AppService
import com.bramerex.services.RepositoryService

class AppDialogModel(val appService: AppService,
                     val repositoryService: RepositoryService): ViewModel() {

    val appSelectionState = State<AppSelectionState>()
    val groupState = State<GroupApp>()
    val viewState = State(ViewState(ViewItemState.IdleViewState))


    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadAppsByGroupCommand -> binding {
                // Marks the view as loading before both lookups. If either lookup fails, success
                // is never reached, and the state stays waiting until a failure notification
                // arrives.
                viewState.waiting()
                val apps = appService.getApps().bind()
                val selected = repositoryService.getAppsByGroup(command.kidId, command.groupId).bind()
                // selected apps that are no longer installed come first, followed by all installed apps
                val appsFilter  = selected.filter { app -> app.packageName !in apps.map { it.packageName } }
                // Every entry gets the command's group id. For example, selected [a, b] and
                // installed [b, c] give [a, b, c], with b taken from the installed list.
                val appSelection = (appsFilter + apps).map { it.copy(groupId = command.groupId) }
                appSelectionState.postValue(AppSelectionState(appSelection, selected))
                viewState.success()
            }
            is Commands.LoadGroupCommand -> binding {
                val apps = repositoryService.getGroupApp(command.groupId).bind()
                groupState.postValue(apps)
            }
            is Commands.SaveAppCommand -> binding {
                repositoryService.saveApp(command.app).bind()
                // Runs only after the save succeeds and marks the app's promoted status as
                // installed, keyed by package name.
                repositoryService.updateStatusAppPromotedByPackageName(command.app.packageName, AppPromotedStatus.AppPromotedInstalled).bind()
                Unit
            }
            is Commands.DeleteAppCommand -> repositoryService.deleteApp(command.app)

            else -> command.toIO()
        }

    fun notification(notification: Notifications): IO<Unit> =
        when(notification) {
            is Notifications.DefaultFailedNotification -> IO { viewState.failed(notification.ex) }
            else -> notification.toIO()
        }

}
