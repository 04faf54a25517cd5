/*
 * Turns a Commands value into an Arrow IO action. A low-battery warning writes the battery level
 * and daily state to Firebase, then pushes an alert to every parent notification key. A
 * today-daily request reads apps, used-up minutes, kid and daily to build a TodayDailyState.
 * Inside each binding block, every ! waits for one IO to finish before the next step starts. Other
 * command types go to toIO.
 */
package com.bramerex.actors.broadcasts

import android.os.Build
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.AlertPushNotifications
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.TodayDailyState
import com.bramerex.models.toIO
import com.bramerex.models.toMap
import com.bramerex.services.ApiService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class BatteryLevelModel(
    val repositoryService: RepositoryService,
    val eventsService: EventsService,
    val firebaseService: FirebaseService,
    val apiService: ApiService
) {
    fun send(command: Commands): IO<Unit> {
        return when (command) {
            is Commands.WarningBatteryLowCommand -> {
                binding {
                    // When canUseRemote is false, no Firebase or push call runs and the IO yields
                    // Unit.
                    if (!command.canUseRemote) {
                        Unit
                    } else {

                        !firebaseService.updateBatteryLevel(command.androidId, command.batteryLevel)
                        !firebaseService.updateDaily(command.androidId, command.daily, command.pause)
                        // Parent keys are fetched only after both Firebase updates have completed.
                        val parentNotificationKeys = !firebaseService.getParentNotificationKeys(command.androidId)

                        // Each push is awaited in turn, one per parent key
                        parentNotificationKeys
                            .forEach { parentNotificationKey ->
                                !apiService.push(parentNotificationKey, AlertPushNotifications.BatteryLowPushNotification(command.androidId, command.kid.name, Build.MODEL).toMap())
                            }
                    }
                }
            }
            else -> command.toIO()
        }
    }

    fun sendGettingDaily(command: Commands): IO<Pair<TodayDailyState, Kid>> {
        return when(command) {
            is Commands.GetTodayDailyCommand -> binding {
                 // Apps are loaded first because getUsedUpMinutesToday takes them as input.
                 val apps = !repositoryService.getApps(command.kidId)
                 val usedUpMinutesToday = !eventsService.getUsedUpMinutesToday(command.kidId, apps)
                 val kid = !repositoryService.getKidOrCreate()
                 val daily = !repositoryService.getDailyOrCreate()

                 // The kid is returned twice: inside the state and as the pair's second value.
                 Pair(TodayDailyState.create(kid, daily, usedUpMinutesToday), kid)
             }
            else -> command.toIO()
        }
    }
}
