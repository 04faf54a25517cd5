/*
 * Loads the kid record for customizing. The load command yields an IO that, when run, fetches the
 * kid through getKidOrCreate and posts it to kidState. Other commands fall through to toIO.
 */
package com.bramerex.actors.preferences

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class CustomizeModel(val repositoryService: RepositoryService): ViewModel() {

    val kidState = State<Kid>()

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadKidCommand -> binding {
                val kid =  repositoryService.getKidOrCreate().bind()
                kidState.postValue(kid)
            }
            else -> command.toIO()
        }
}
