/*
 * Turns command objects into deferred Arrow IO actions that talk to Firebase, the remote API,
 * local storage and usage events, and builds the kid's current daily state. Each Firebase update
 * command runs only when its canUseRemote flag is true and otherwise yields IO.unit. Nothing
 * happens until the returned IO is run; inside each binding block the steps run in order, each
 * awaited with the ! operator.
 */
package com.bramerex.actors.androidservices

import akme.logD
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.TodayDailyState
import com.bramerex.models.toIO
import com.bramerex.services.ApiService
import com.bramerex.services.ContextService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class KidFirebaseMessagingStatelessModel(
    val contextService: ContextService,
    val firebaseService: FirebaseService,
    val apiService: ApiService,
    val repositoryService: RepositoryService,
    val eventsService: EventsService
) {
    /**
     * Any command without its own case here is passed to command.toIO().
     */
    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.FirebaseNewTokenCommand -> binding {
            "Storing token on Remote Database".logD()

            // The notification key comes first because its name and value feed updateRelations,
            // and the token is saved locally only after that. A failure in any step stops the
            // steps after it.
            val key =
                !apiService.createNotificationKey(command.token)

            !firebaseService.updateRelations(
                command.androidId,
                key.notificationKeyName,
                key.notificationKey
            )

            !contextService.setCloudToken(command.token)
        }
        is Commands.TodayDailyAddTimeLimitCommand -> binding {
            !repositoryService.saveAddTimeLimitDaily(command.time)
        }
        is Commands.FirebaseUpdateKidCommand -> when (command.canUseRemote) {
            true -> firebaseService.updateKid(
                command.androidId,
                command.kid,
                command.isKillingApps,
                command.isMyAppLauncherDefault,
                command.checkUsageStatsPermission,
                command.checkDrawOverlayPermission
            )
            false -> IO.unit
        }
        is Commands.FirebaseUpdateDailyCommand -> when (command.canUseRemote) {
            true -> firebaseService.updateDaily(
                command.androidId,
                command.today,
                command.pause
            )
            false -> IO.unit
        }
        is Commands.FirebaseUpdateBatteryCommand -> when (command.canUseRemote) {
            true -> firebaseService.updateBatteryLevel(
                command.androidId,
                command.batteryLevel
            )
            false -> IO.unit
        }
        is Commands.FirebaseScreenCommand -> when (command.canUseRemote) {
            true -> firebaseService.updateScreen(
                command.androidId,
                command.screen
            )
            false -> IO.unit
        }

        else -> command.toIO()
    }

    /**
     * kidId picks the apps and usage events, but the Kid itself comes from getKidOrCreate, which
     * takes no id.
     */
    fun getCurrentState(kidId: Long = 1L): IO<Pair<Kid, TodayDailyState>> =
        binding {
            val kid = !repositoryService.getKidOrCreate()
            val usedUpMinutes = !getUsedToMinutesToday(kidId)
            val todayDaily = !getTodayDailyState(usedUpMinutes)

            Pair(kid, todayDaily)
        }

    /**
     * Counts minutes only for the apps the repository lists for kidId.
     */
    private fun getUsedToMinutesToday(kidId: Long): IO<Int> =
        binding {
            val apps = !repositoryService.getApps(kidId)
            !eventsService.getUsedUpMinutesToday(kidId, apps)
        }

    /**
     * Loads the kid again instead of taking it from getCurrentState, so one getCurrentState call
     * reads the kid twice.
     */
    private fun getTodayDailyState(usedUpMinutes: Int): IO<TodayDailyState> = binding {
        val kid = !repositoryService.getKidOrCreate()
        val daily = !repositoryService.getDailyOrCreate()
        TodayDailyState.create(kid, daily, usedUpMinutes)
    }
}
