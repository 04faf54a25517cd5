/*
 * Loads one day's data for a kid as lazy IO. It either computes usage statistics from the kid's
 * apps or gathers that day's events with the apps and the kid's name. Each result is posted to its
 * own State, so the two commands fill separate outputs.
 */
package com.bramerex.actors.preferences

import akme.State

import androidx.lifecycle.ViewModel

import arrow.core.Tuple3
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.DailyUsageStats
import com.bramerex.models.Event
import com.bramerex.models.toIO
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class SummaryDialogModel(val eventsService: EventsService,
                         val repositoryService: RepositoryService) : ViewModel() {
    val dailyUsageStatsState = State<DailyUsageStats>()

    /**
     * Holds the day's events, the kid's apps and the kid's name, in that order.
     */
    val eventsState = State<Tuple3<List<Event>, List<Application>, String>>()

    fun send(command: Commands): IO<Unit> =
            when (command) {
                is Commands.LoadSummaryDayCommand -> binding {
                    val apps = repositoryService.getApps(command.kidId).bind()
                    // The apps are fetched first because the statistics are computed from them.
                    val stats = eventsService.getStat(command.kidId, command.calendar, apps).bind()
                    dailyUsageStatsState.postValue(stats)
                }
                is Commands.LoadEventsDayCommand -> binding {
                    val apps = repositoryService.getApps(command.kidId).bind()
                    // The name comes from getKidOrCreate, not from command.kidId.
                    val kid = repositoryService.getKidOrCreate().bind()
                    val events = repositoryService.getEventsByDay(command.kidId, command.calendar).bind()
                    // Sorts oldest first; the sort is stable, so events with equal times keep the
                    // repository's order.
                    val sortedEvents = events.sortedBy { it.time }
                    eventsState.postValue(Tuple3(sortedEvents, apps, kid.name))
                }
                else -> command.toIO()
            }
}
