/*
 * Loads one month of per-app usage statistics for a kid. The month load command fetches the kid's
 * apps, asks the events service for that year and month, and posts the list to appUsageStatsState.
 */
package com.bramerex.actors.preferences

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AppUsageStats
import com.bramerex.models.Commands
import com.bramerex.models.toIO
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class SummaryMonthModel(
    val eventsService: EventsService,
    val repositoryService: RepositoryService
) : ViewModel() {
    val appUsageStatsState = State<List<AppUsageStats>>()


    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadSummaryMonthCommand -> binding {
                val apps = !repositoryService.getApps(command.kidId)
                val stats =
                    !eventsService.getMonthStat(command.kidId, apps, command.year, command.month)
                appUsageStatsState.postValue(stats)
            }

            else -> command.toIO()
        }
}
