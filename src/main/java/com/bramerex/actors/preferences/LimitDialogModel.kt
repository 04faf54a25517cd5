/*
 * Turns commands into deferred IO actions against the repository. Loading publishes the kid and
 * group apps together on kidAndGroupsState, and a play-time update clears one day and then saves a
 * record per group. Other commands go to toIO, and nothing runs until the returned IO is run.
 */
package com.bramerex.actors.preferences

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.GroupApp
import com.bramerex.models.Kid
import com.bramerex.models.PlayTimeGroupApp
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class LimitDialogModel(
        val repositoryService: RepositoryService
) : ViewModel() {

    val kidAndGroupsState = State<Pair<Kid, List<GroupApp>>>()

    fun send(command: Commands) = when (command) {
        is Commands.LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            val groups = !repositoryService.getGroupApps()
            kidAndGroupsState.postValue(kid to groups)
        }

        is Commands.UpdatePlayTimeGroupCommand -> binding {
            // Runs first, so the day's records are cleared before the loop saves the new ones.
            !repositoryService.deletePlayTime(command.day)
            command.groups.forEach {
                !repositoryService.savePlayTimeGroup(PlayTimeGroupApp(0, command.day, true, it))
            }
        }

        else -> command.toIO()
    }
}
