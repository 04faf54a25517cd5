/*
 * Supplies a screen about a promoted app with the kid and the promoted app record. It holds each
 * in a State that observers watch. send turns each command into an IO that runs only when the
 * caller runs it: load and post, update status, or open the store page.
 */
package com.bramerex.actors.apppromoted

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.AppPromoted
import com.bramerex.models.Kid
import com.bramerex.models.toIO
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class AppPromotedModel(val repositoryService: RepositoryService,
                       val contextService: ContextService): ViewModel() {
    /**
     * Filled only by LoadKidCommand.
     */
    val kidState = State<Kid>()
    /**
     * Filled only by LoadAppPromotedCommand.
     */
    val appPromotedState = State<AppPromoted>()

    fun send(command: Commands): IO<Unit> {
        return when (command) {
            is Commands.LoadKidCommand -> binding {
                val kid = !repositoryService.getKidOrCreate()
                kidState.postValue(kid)
            }
            is Commands.LoadAppPromotedCommand -> binding {
                val appPromoted = !repositoryService.getPromotedAppByCode(command.code)
                appPromotedState.postValue(appPromoted)
            }
            is Commands.UpdateAppPromotedCommand -> binding {
                // Nothing is posted after the update, so appPromotedState keeps the old status
                // until LoadAppPromotedCommand is sent again.
                !repositoryService.updateStatusAppPromoted(command.code, command.status)
            }
            is Commands.LaunchAppOnGooglePlayCommand -> binding {
                !contextService.startAppOnGooglePlay(command.packageName)
            }
            else -> command.toIO()
        }
    }
}
