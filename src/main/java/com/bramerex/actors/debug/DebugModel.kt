/*
 * Turns a debug command into an IO action: ShowAllAppsPromoted binds the repository update that
 * sets AppPromotedVisible on all promoted apps, and every other command is handed to its own toIO
 * conversion.
 */
package com.bramerex.actors.debug

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.Commands
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class DebugModel(val repositoryService: RepositoryService) {

    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.ShowAllAppsPromoted -> binding {
            !repositoryService.updateStatusOnAllAppsPromoted(AppPromotedStatus.AppPromotedVisible)
        }
        else -> command.toIO()
    }

}
