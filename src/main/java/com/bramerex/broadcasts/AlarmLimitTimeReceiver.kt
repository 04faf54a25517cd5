/*
 * Schedules one wake-up alarm that re-delivers this receiver at intervals that shrink as the
 * play-time limit or bed time gets close, and shows warnings when it fires. onReceive loads
 * today's state through an IO chain, reschedules through configureAlarms, and then, only when the
 * app is the default launcher, shows either a time-finished warning or a 10-minute warning.
 * Scheduling, cancelling and checking all build the same intent action and request code, so they
 * address the same PendingIntent. Both 10-minute warnings share one persisted flag, so once either
 * has been shown, neither shows again while the flag stays set.
 */
package com.bramerex.broadcasts

import akme.formatMinutes
import akme.isMyAppLauncherDefault
import akme.showWarning10Minutes
import akme.showWarningTimeFinished
import akme.unsafeRunAsyncWithLog
import akme.writeLog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import arrow.core.Either
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.bramerex.models.Kid
import com.bramerex.models.PlayState
import com.bramerex.models.TodayDailyState
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class AlarmLimitTimeReceiver : BroadcastReceiver() {

    private val repositoryService = RepositoryService()
    private val eventsService = EventsService()

    companion object {
        // setAlarm, cancelAlarm and alarmIsWorking must all use this action and the request code
        // below, or they would refer to different PendingIntents.
        private const val actionName = "com.bramerex.alarm"
        private const val alarmRequestCode = 6001
        // These are milliseconds, because setAlarm adds them directly to elapsedRealtime.
        private const val minutes1 = 1 * 60 * 1000L //miliseconds
        private const val minutes5 = 5 * 60 * 1000L //miliseconds
        private const val minutes10 = 10 * 60 * 1000L //miliseconds
        private const val minutes30 = 30 * 60 * 1000L //miliseconds

        fun initAlarmIfNecessary(context: Context, today: TodayDailyState) {
            configureAlarms(context, today)
        }

        internal fun configureAlarms(context: Context, today: TodayDailyState) {

            context.writeLog(
                (if (today.bedTimeAlarm == 0) "No limit in bed time" else "Time to Bed: ${today.minutesToBedTime.formatMinutes()}") + "\n" +
                    (if (today.playTimeLimit == 0) "No limit in play" else "Used up: ${today.usedUpMinutes.formatMinutes()} \nLimit: ${today.playTimeLimit.formatMinutes()} - ${today.playPercent}%"), "Configure Alarm"
            )

            // Once play is over or it is bed time, nothing is rescheduled, but onReceive still
            // shows the finished warning on the current delivery.
            if (today.playState == PlayState.PlayOver || today.playState == PlayState.BedTime) {
                cancelAlarm(context)
            } else {
                //Calculamos la frecuencia de los eventos en base a porcentaje.
                //Mientras menos se use el celu, la frecuencia es mas lejana.

                val minutesByPercentage = when {
                    today.playPercent < 50 -> minutes30
                    today.playPercent < 80 -> minutes10
                    today.playPercent < 90 -> minutes5
                    else -> minutes1
                }

                val minutesByBedTime = when {
                    today.minutesToBedTime < 15 -> minutes1
                    today.minutesToBedTime < 30 -> minutes5
                    today.minutesToBedTime < 50 -> minutes10
                    else -> minutes30
                }

                setAlarm(context, Math.min(minutesByPercentage, minutesByBedTime))
            }
        }

        private fun setAlarm(context: Context, time: Long) {
            context.writeLog("Setting alarm ${(time / 1000 / 60)} minutes")
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
            intent.action = actionName
            // With flags 0, an existing matching PendingIntent is reused, so each set call
            // replaces the earlier alarm instead of adding a second one.
            val pi = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0)
            // The elapsed-since-boot clock keeps counting during sleep, and the WAKEUP type wakes
            // the device when the alarm is due.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pi)
        }

        private fun cancelAlarm(context: Context) {
            context.writeLog("Canceling alarm")
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
            intent.action = actionName
            val pi = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0)
            am.cancel(pi)
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
            // finds nothing.
            pi.cancel()
        }

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so true means a
        // matching PendingIntent is currently registered.
        private fun alarmIsWorking(context: Context): Boolean {
            val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
            intent.action = actionName
            return PendingIntent.getBroadcast(
                context,
                alarmRequestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE
            ) != null
        }
    }

    override fun onReceive(c: Context?, i: Intent?) {
        c?.let { context ->
            context.writeLog("onReceive alarm")
            // Any failure in the IO chain arrives as Left and is only logged, so no alarm is
            // rescheduled on that path.
            getTodayDaily().unsafeRunAsync { daily ->
                when (daily) {
                    is Either.Right -> {
                        val (today, kid) = daily.b
                        // Rescheduling happens before any warning, so the next check is already
                        // set when a warning is shown.
                        configureAlarms(context, today)
                        // For example, a limit of 120 with 112 minutes used leaves 8, which meets
                        // the 10-minute condition below.
                        val timeLeft = today.playTimeLimit - today.usedUpMinutes

                        if (context.isMyAppLauncherDefault()) {
                            // Only the first matching branch runs, so the play-time warning takes
                            // precedence over the bed-time warning on the same delivery.
                            when {
                                today.playState == PlayState.PlayOver || today.playState == PlayState.BedTime -> {
                                    context.writeLog("Showing warning alarm (time over)")
                                    context.showWarningTimeFinished(kid)
                                }

                                // A playTimeLimit of 0 means no limit, as the log in
                                // configureAlarms shows, so it never triggers this warning.
                                today.playTimeLimit > 0 && !today.warning10MinutesShowed && timeLeft <= 10 -> {
                                    context.writeLog(
                                        "Showing warning alarm (10 minutes for over by time)"
                                    )
                                    // The flag is saved asynchronously and is not awaited before
                                    // the warning is shown.
                                    saveShowWarning10Minutes()
                                    context.showWarning10Minutes(kid)
                                }

                                today.bedTimeAlarm > 0 && !today.warning10MinutesShowed && today.minutesToBedTime <= 10 -> {
                                    context.writeLog(
                                        "Showing warning alarm (10 minutes for over by bed time)"
                                    )
                                    saveShowWarning10Minutes()
                                    context.showWarning10Minutes(kid)
                                }
                            }
                        }
                    }
                    is Either.Left -> {
                        context.writeLog("Error alarm: ${daily.a.message ?: "No message error"}")
                    }
                }
            }
        }
    }

    internal fun saveShowWarning10Minutes() {
        repositoryService.saveWarning10MinutesShowed(true).unsafeRunAsyncWithLog()
    }

    /**
     * Each bind runs in order and stops the chain at the first failure. Only getApps and
     * getUsedUpMinutesToday receive kidId, while the kid and daily record are fetched without it.
     */
    private fun getTodayDaily(kidId: Long = 1): IO<Pair<TodayDailyState, Kid>> = binding {
        val apps = repositoryService.getApps(kidId).bind()
        val usedOfUpMinutesToday = eventsService.getUsedUpMinutesToday(kidId, apps).bind()
        val kid = repositoryService.getKidOrCreate().bind()
        val daily = repositoryService.getDailyOrCreate().bind()
        Pair(TodayDailyState.create(kid, daily, usedOfUpMinutesToday), kid)
    }
}
