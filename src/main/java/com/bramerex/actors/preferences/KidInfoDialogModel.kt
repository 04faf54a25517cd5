/*
 * Loads the kid record from the repository and publishes it through kidState, optionally saving a
 * new name first. Each branch returns an IO that runs nothing until executed, and unmatched
 * commands go to toIO.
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

class KidInfoDialogModel(val repositoryService: RepositoryService) : ViewModel() {

    val kidState: State<Kid> = State()

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadKidCommand -> {
                binding {
                    repositoryService.getKidOrCreate().bind()
                        .let { kid ->
                            kidState.postValue(kid)
                        }
                }
            }

            is Commands.LoadKidAndSaveNameCommand -> {
                binding {
                    // The save runs before the read, so the posted kid is fetched only after the
                    // save completes, and a failed save skips both the read and the post.
                    repositoryService.saveKidName(command.name).bind()
                    repositoryService.getKidOrCreate().bind()
                        .let { kid ->
                            kidState.postValue(kid)
                        }
                }
            }
            else -> command.toIO()
        }
}
