/*
 * Backs a groups dialog by turning commands into deferred IO effects. LoadGroupsCommand reads all
 * groups, then the kid's apps, counts the apps in each group and posts the pairs to groupsState
 * before calling success on viewState. DeleteGroupCommand and sendGetGroups return repository
 * effects directly without touching either State. DefaultFailedNotification sets viewState to
 * failed.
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
import com.bramerex.models.GroupApp
import com.bramerex.models.Notifications
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class GroupsDialogModel(val repositoryService: RepositoryService) : ViewModel() {

    val groupsState: State<List<Pair<GroupApp, Int>>> = State()
    val viewState: State<ViewState> = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadGroupsCommand -> {
                binding {
                    viewState.waiting()
                    repositoryService.getGroupApps().bind()
                        .let {groups ->
                            repositoryService.getApps(command.kidId).bind()
                                .let {apps ->
                                    // Pairs each group with the number of the kid's apps assigned to it
                                    val result = groups.map { groupApp -> Pair(groupApp, apps.filter { app -> app.groupId == groupApp.id }.count()) }
                                    // Example: groups with ids 1 and 2 and apps with groupIds 1,
                                    // 1, 3 give (group 1, 2) and (group 2, 0); the app in group 3
                                    // is counted nowhere.
                                    groupsState.postValue(result)
                                }
                            // Gets true when no groups exist, and runs after the post and only if
                            // both reads succeeded.
                            viewState.success(groups.isEmpty())
                        }
                }
            }

            is Commands.DeleteGroupCommand -> {
                // Returned as is, so viewState never shows waiting or success for a delete.
                repositoryService.deleteGroupApp(command.groupId)
            }

            else -> {
                command.toIO()
            }
        }

    fun sendGetGroups(command: Commands): IO<List<GroupApp>> =
        when (command) {
            is Commands.LoadGroupsCommand -> {
                repositoryService.getGroupApps()
            }

            else -> {
                command.toIO()
            }
        }

    fun notification(notification: Notifications): IO<Unit> =
        when (notification) {
            is Notifications.DefaultFailedNotification -> {
                IO {viewState.failed(notification.ex)}
            }

            else -> {
                notification.toIO()
            }
        }
}
