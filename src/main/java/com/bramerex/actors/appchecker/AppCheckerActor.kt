/*
 * Builds the data the app checker listener service needs to enforce today's app limits. send
 * handles only LoadAppsCommand, chaining kid, group, app, usage and daily lookups in one IO
 * binding so that each step runs after the one before. The result is handed to loadData, and any
 * other command falls through to toIO.
 */
package com.bramerex.actors.appchecker

import akme.getDayOfWeek
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.androidservices.AppCheckerListenerService
import com.bramerex.models.Commands
import com.bramerex.models.TodayDailyState
import com.bramerex.models.inDayOfWeek
import com.bramerex.models.toIO
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService
import java.util.Date

class AppCheckerActor(val appCheckerListenerService: AppCheckerListenerService,
                      val eventsService: EventsService, val repositoryService: RepositoryService) {

    fun send(command: Commands): IO<Unit> {
        return when (command) {
            is Commands.LoadAppsCommand -> binding {
                // Makes sure a kid record exists, because its setDaysIndividually flag decides the
                // weekday filter below.
                val kid = !repositoryService.getKidOrCreate()
                val groupApps = (!repositoryService.getGroupApps())
                // Groups are filtered by today's weekday only when the kid has per-day settings
                val dayOfWeek = if (kid.setDaysIndividually) Date().getDayOfWeek() else null
                // mapNotNull drops groups that have no id, so only stored groups select apps.
                val appIds = groupApps.inDayOfWeek(dayOfWeek).mapNotNull { app -> app.id }
                val apps = !repositoryService.getAppsByGroups(command.kidId, appIds)
                // Usage is counted only over the apps just selected, then converted to Int for
                // TodayDailyState.create.
                val usedUpMinuteToday = (!eventsService.getUsedUpMinutesToday(command.kidId, apps)).toInt()
                val daily = !repositoryService.getDailyOrCreate()
                // Combines the kid's settings, today's daily record and the minutes used into one
                // state sent alongside the app list.
                !appCheckerListenerService.loadData(apps, TodayDailyState.create(kid, daily, usedUpMinuteToday))
            }
            else -> command.toIO()
        }
    }
}
