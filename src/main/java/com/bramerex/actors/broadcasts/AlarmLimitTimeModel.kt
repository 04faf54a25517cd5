/*
 * Turns alarm and daily-limit commands into IO actions. send saves a shown ten-minute warning and,
 * when remote use is allowed, pushes an alert carrying the kid's name and Build.MODEL to each
 * parent notification key; a play-over command only pushes. sendGettingDaily builds a
 * TodayDailyState from the kid's apps, today's used minutes, the kid and the daily record. Other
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

class AlarmLimitTimeModel(
  val repositoryService: RepositoryService,
  val eventsService: EventsService,
  val firebaseService: FirebaseService,
  val apiService: ApiService

) {

  fun send(command: Commands): IO<Unit> =
    when (command) {
      is Commands.Warning10MinutesShowedCommand -> binding {

        // Saved before the canUseRemote check, so the local record is kept even when no push is
        // sent.
        repositoryService.saveWarning10MinutesShowed(command.warning10MinutesShowed).bind()

        if(!command.canUseRemote) return@binding

        val parentsKeys = firebaseService.getParentNotificationKeys(command.androidId).bind()

        // Each push is bound in turn, so a failed push ends the IO and later keys get nothing; an
        // empty key list sends no push.
        parentsKeys.forEach {
          apiService.push(it,AlertPushNotifications.Warning10MinutesAlertPushNotification(command.androidId, command.kid.name, Build.MODEL).toMap()).bind()
        }



      }
      is Commands.PlayOverCommand -> binding {
        if(!command.canUseRemote) return@binding

        val parentsKeys = firebaseService.getParentNotificationKeys(command.androidId).bind()

        parentsKeys.forEach {
          apiService.push(it,AlertPushNotifications.PlayOverAlertPushNotification(command.androidId, command.kid.name, Build.MODEL).toMap()).bind()
        }
      }
      else -> command.toIO()
    }

  fun sendGettingDaily(command: Commands): IO<Pair<TodayDailyState, Kid>> =
    when (command) {
      is Commands.GetTodayDailyCommand -> binding {

        val apps = repositoryService.getApps(command.kidId).bind()

        // Used minutes are counted over the app list loaded above, so these two steps must stay in
        // this order.
        val usedUp = eventsService.getUsedUpMinutesToday(command.kidId, apps).bind()

        val kid = repositoryService.getKidOrCreate().bind()

        val daily = repositoryService.getDailyOrCreate().bind()

        Pair(TodayDailyState.create(kid, daily, usedUp), kid)
      }
      else -> command.toIO()
    }
}
