/*
 * Loads a kid record and color-by-number puzzle data into observable states for a screen, and
 * returns each action as an IO that runs only when the caller runs it. `send` dispatches commands.
 * `LoadPixelInfoCommand` reads an index asset, loads each listed puzzle, pairs it with its stored
 * game or a fresh one, and publishes the whole list tagged `AllData`. `GetPixelGameCommand`
 * re-reads one stored game and swaps it into the already published list, tagged `OneItem`, so it
 * depends on an earlier full load. `notification` turns a failure into a failed view state; other
 * commands and notifications fall through to `toIO`.
 */
package com.bramerex.actors.colorbynumber

import akme.State
import akme.failed
import akme.success
import akme.waiting
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Commands.GetPixelGameCommand
import com.bramerex.models.Commands.LoadKidCommand
import com.bramerex.models.Commands.LoadPixelInfoCommand
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.Notifications.DefaultFailedNotification
import com.bramerex.models.PixelItemWithData
import com.bramerex.models.PixelItemWithDataList
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.AssetService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService

class ColorByNumberViewModel(
    val assetService: AssetService,
    val jsonService: JsonService,
    val repositoryService: RepositoryService
) :
    ViewModel() {

    /**
     * Pairs the list with how it was produced, so an observer can tell a full reload from a
     * single-item update.
     */
    val pixelDataListState = State<Pair<PixelItemWithDataList, TypeLoad>>()

    val kidState = State<Kid>()

    /**
     * Starts idle; `LoadPixelInfoCommand` moves it to waiting and then success, and
     * `DefaultFailedNotification` moves it to failed.
     */
    val viewState = State(ViewState(ViewItemState.IdleViewState))

    sealed class TypeLoad {
        object AllData : TypeLoad()

        data class OneItem(val filename: String) : TypeLoad()
    }

    fun send(command: Commands): IO<Unit> = when (command) {

        is LoadKidCommand -> binding {
            val kid = !repositoryService.getKidOrCreate()
            kidState.postValue(kid)
        }

        is LoadPixelInfoCommand -> binding {
            viewState.waiting()
            // Fetched once before the loop, so each item is matched against this list instead of
            // querying the repository per file.
            val colorByNUmberRepositories = !repositoryService.getColorByNumbers()

            val dataJson = !assetService.loadJSONFromAsset("data.json")
            val pixelInfoList = jsonService.toPixelInfoList(dataJson)

            val pixelWithDataList: MutableList<PixelItemWithData> = mutableListOf()

            // Each `!` runs its IO before the next step, so assets load one after another and the
            // list keeps the order of `data.json`.
            pixelInfoList.items.forEach { pixelItem ->

                val itemJson = !assetService.loadJSONFromAsset(pixelItem.file)
                val itemData = jsonService.toPixelData(itemJson)
                // Matches on file name; with duplicate `jsonName` entries the first wins, and with
                // no match the item gets a fresh empty game.
                val colorByNumberRepository =
                    colorByNUmberRepositories.firstOrNull { repository -> repository.jsonName == pixelItem.file }
                // a stored game takes precedence over a fresh one
                val itemGame =
                    colorByNumberRepository?.jsonGame?.let { jsonService.toPixelGamePlain(it).toPixelGame() }
                        ?: itemData.emptyPixelGame()

                val itemWithData = PixelItemWithData(pixelItem.file, itemData, itemGame)

                pixelWithDataList.add(itemWithData)
            }

            pixelDataListState.postValue(Pair(PixelItemWithDataList(pixelWithDataList), TypeLoad.AllData))
            // Passes true when `data.json` listed no items.
            viewState.success(pixelWithDataList.isEmpty())
        }

        is GetPixelGameCommand -> binding {
            val repository = !repositoryService.getColorByNumber(command.filename)

            // With no stored game for the file, nothing is posted and the list is left as it was.
            if (repository != null) {
                val itemGame = jsonService.toPixelGamePlain(repository.jsonGame).toPixelGame()

                // If no list has been posted yet, this gives null and the update is dropped.
                pixelDataListState.getValue()?.let { currentObj ->

                    val currentPixelDataList = currentObj.first.items

                    // update game in current list with db game
                    val newPixelDataList = currentPixelDataList.map { itemWithData ->
                        if (itemWithData.file == command.filename)
                            // Only the item whose file equals the command's filename changes. For
                            // example, with `[a.json, b.json]` and filename `b.json`, only the
                            // second item is replaced.
                            itemWithData.copy(pixelGame = itemGame)
                        else
                            itemWithData
                    }

                    pixelDataListState.postValue(
                        Pair(
                            PixelItemWithDataList(newPixelDataList),
                            TypeLoad.OneItem(command.filename)
                        )
                    )
                }
            }

        }

        else -> command.toIO()

    }

    /**
     * Wrapping `failed` in `IO` defers the state change until the returned IO is run.
     */
    fun notification(notification: Notifications): IO<Unit> = when (notification) {
        is DefaultFailedNotification -> IO { viewState.failed(notification.ex) }
        else -> notification.toIO()
    }

}
