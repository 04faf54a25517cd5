/*
 * Turns each Commands value into an IO<Unit> that reads or writes color-by-number data through the
 * asset, JSON and repository services, and posts results to the two State holders. Loading and
 * clearing both publish the asset's PixelData paired with a PixelGame. Saving only writes JSON and
 * posts nothing.
 */
package com.bramerex.actors.colorbynumber

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.PixelData
import com.bramerex.models.PixelGame
import com.bramerex.models.toIO
import com.bramerex.services.AssetService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService

class GameViewModel(
        val assetService: AssetService,
        val jsonService: JsonService,
        val repositoryService: RepositoryService) : ViewModel() {

    val pixelState: State<Pair<PixelData, PixelGame>> = State()
    val kidState: State<Kid> = State()

    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            this@GameViewModel.kidState.postValue(kid)
        }
        is Commands.LoadJsonCommand -> binding {
            val src = !assetService.loadJSONFromAsset(command.filename)
            val data = jsonService.toPixelData(src)
            val stored = !repositoryService.getColorByNumber(command.filename)
            // A stored row wins, and its jsonGame is parsed back into a game; with no stored row,
            // the game starts empty, built from the asset's PixelData.
            val game = stored?.let { jsonService.toPixelGamePlain(it.jsonGame).toPixelGame() }
                    ?: data.emptyPixelGame()

            this@GameViewModel.pixelState.postValue(data to game)
        }
        is Commands.ClearGameCommand -> binding {
            val src = !assetService.loadJSONFromAsset(command.filename)
            val data = jsonService.toPixelData(src)
            // The empty game is stored before it is posted, so the saved copy matches what is
            // shown.
            val json = jsonService.toJSON(data.emptyPixelGame().toPixelGamePlain())
            !repositoryService.updateOrCreateColorByNumber(command.filename, json)
            pixelState.postValue(data to data.emptyPixelGame())
        }
        is Commands.SaveGameCommand -> binding {
            val json = jsonService.toJSON(command.pixelGame.toPixelGamePlain())
            !repositoryService.updateOrCreateColorByNumber(command.filename, json)
            // Unit is given explicitly so the block yields IO<Unit>, whatever the repository call
            // returns.
            Unit
        }
        else -> command.toIO()
    }
}
