/*
 * Loads a kid's daily usage statistics. A load command fetches the kid's apps, passes them with
 * the kid id to the events service, and posts the resulting list to dailyUsageStatsState.
 */
package com.bramerex.actors.preferences

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.DailyUsageStats
import com.bramerex.models.toIO
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class SummaryModel(
    val eventsService: EventsService,
    val repositoryService: RepositoryService
) : ViewModel() {
    val dailyUsageStatsState = State<List<DailyUsageStats>>()

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.LoadSummaryCommand -> binding {
                val apps = !repositoryService.getApps(command.kidId)
                val stats = !eventsService.getStats(command.kidId, apps)
                dailyUsageStatsState.postValue(stats)
            }

            else -> command.toIO()
        }
}
