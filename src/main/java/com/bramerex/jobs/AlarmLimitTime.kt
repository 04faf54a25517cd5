/*
 * Keeps one scheduled wake-up that fires at the next play-limit or bed-time deadline, and reacts
 * when it fires. exec loads today's daily state and the kid, broadcasts the play state and
 * reschedules the wake-up from that fresh state. If this app is the default launcher, exec then
 * shows either the time-over screen or a 10-minute warning and sends the matching command. From
 * Lollipop on, the wake-up is a JobScheduler job; before that it is an AlarmManager broadcast.
 * Both lead back into exec, so each firing plans the next one. Setting, cancelling and checking
 * all identify the wake-up by the same jobId, or by the same request code, action and receiver.
 */
package com.bramerex.jobs

import akme.Akme
import akme.formatMinutes
import akme.getAndroidId
import akme.isMyAppLauncherDefault
import akme.isRemotePremium
import akme.logD
import akme.showWarning10Minutes
import akme.showWarningTimeFinished
import akme.unsafeRunAsyncWithLog
import akme.updatePlayStateBroadcast
import akme.upperOrEqualToLollipop
import akme.writeLog

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import arrow.core.Either

import com.bramerex.actors.broadcasts.AlarmLimitTimeModel
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.PlayState
import com.bramerex.models.TodayDailyState
import com.bramerex.services.ApiService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

import kotlin.math.max
import kotlin.math.min

/**
 * alarmTag only prefixes the log lines, so logs show which entry point ran.
 */
class AlarmLimitTime(private val alarmTag: String) {

    private val alarmLimitTimeModel = AlarmLimitTimeModel(RepositoryService(), EventsService(), FirebaseService(), ApiService())

    fun exec(context: Context, onFinish: () -> Unit = {}) {

        alarmLimitTimeModel
                .sendGettingDaily(Commands.GetTodayDailyCommand())
                .unsafeRunAsync {
                    when (it) {
                        is Either.Right -> {
                            val todayDaily = it.b.first
                            val kid = it.b.second

                            context.updatePlayStateBroadcast(todayDaily.playState)

                            // force skips the "already scheduled" check, so the next wake-up is
                            // always recomputed from the state just loaded.
                            configureAlarms(context, todayDaily, true)

                            // This is limit minus used, so it holds the minutes left. For example,
                            // a limit of 60 with 52 used gives 8, which passes the <= 10 test
                            // below.
                            val minutesUsedUp = todayDaily.playTimeLimit - todayDaily.usedUpMinutes

                            // Screens and commands are only triggered while this app is the
                            // default launcher; rescheduling above happens regardless.
                            if (context.isMyAppLauncherDefault()) {

                                // Order matters: time-over wins, then the play-limit warning, then
                                // the bed-time warning. One warning10MinutesShowed flag guards
                                // both warnings, so only one of them fires while it is false.
                                if (todayDaily.playState == PlayState.PlayOver || todayDaily.playState == PlayState.BedTime) {
                                    context.writeLog("$alarmTag : Showing warning alarm (time over)")
                                    playOver(context.isRemotePremium(), context.getAndroidId(), kid)
                                    context.showWarningTimeFinished(kid)
                                } else if (todayDaily.playTimeLimit > 0 && !todayDaily.warning10MinutesShowed && minutesUsedUp <= 10) {
                                    context.writeLog("$alarmTag : Showing warning alarm (10 minutes for over by time)")
                                    warning10Minutes(context.isRemotePremium(), context.getAndroidId(), kid)
                                    context.showWarning10Minutes(kid)
                                } else if (todayDaily.bedTimeAlarm > 0 && !todayDaily.warning10MinutesShowed && todayDaily.minutesToBedTime <= 10) {
                                    context.writeLog("$alarmTag : Showing warning alarm (10 minutes for over by bed time)")
                                    warning10Minutes(context.isRemotePremium(), context.getAndroidId(), kid)
                                    context.showWarning10Minutes(kid)
                                }

                            }

                            // onFinish runs in both branches, after the state arrives, without
                            // waiting for the commands sent above.
                            onFinish()
                        }
                        is Either.Left -> {
                            // A failed load still calls onFinish so the caller can release its
                            // work; no alarm is rescheduled on this path.
                            context.writeLog("$alarmTag : Error alarm: ${it.a.message ?: "No message error"}")
                            onFinish()
                        }
                    }
                }

    }

    /**
     * Sends the command asynchronously; exec does not wait for its result.
     */
    private fun warning10Minutes(isRemotePremium: Boolean, androidId: String, kid: Kid) {
        alarmLimitTimeModel
                .send(Commands.Warning10MinutesShowedCommand(isRemotePremium, androidId, true, kid))
                .unsafeRunAsyncWithLog()
    }

    private fun playOver(isRemotePremium: Boolean, androidId: String, kid: Kid) {
        alarmLimitTimeModel
                .send(Commands.PlayOverCommand(isRemotePremium, androidId, kid))
                .unsafeRunAsyncWithLog()
    }

    companion object {
        const val tag = "LAUNCHERKIDS_ALARM"
        private const val jobId = 1000

        private const val alarmRequestCode = 6001
        private const val actionName = "com.bramerex.alarm"
        private const val minutes1 = 60000L
        private const val minutes5 = 300000L
        private const val minutes10 = 600000L
        private const val minutes30 = 1800000L

        /**
         * Not forced, so an already pending wake-up is kept as it is.
         */
        fun initAlarmIfNecessary(context: Context, today: TodayDailyState) {
            configureAlarms(context, today)
        }

        fun reset(context: Context) {
            cancelAlarm(context)
        }

        /**
         * Chooses between cancelling and scheduling. When force is false, an existing wake-up is
         * left untouched.
         */
        private fun configureAlarms(context: Context, today :TodayDailyState, force: Boolean = false) {
            context.writeLog(
                    (if( today.bedTimeAlarm == 0 ) "No limit in bed time" else "Time to Bed: ${today.minutesToBedTime.formatMinutes()} (${today.bedTimeAlarm})") + " - " +
                        (if( today.playTimeLimit == 0 ) "No limit in play" else "Used up: ${today.usedUpMinutes.formatMinutes()} - Limit: ${today.playTimeLimit.formatMinutes()} - ${today.playPercent}%")
                    , "Configure Alarm")

            // No wake-up is needed without limits or once play is already over. Any pending one is
            // cancelled so it cannot fire needlessly.
            if( today.noLimit || (today.playTimeLimit <= 0 && today.bedTimeAlarm <= 0) ||
                    today.playState == PlayState.PlayOver || today.playState == PlayState.BedTime ) {
                "Alarm is not necessary".logD(tag)
                if( alarmIsWorking(context) ) {
                    cancelAlarm(context)
                }
            } else {
                if( !force && alarmIsWorking(context) ) {
                    "Alarm is working, it's not necessary to do that".logD(tag)
                } else {
                    // Minutes left are clamped to at least 1. For example, a limit of 60 with 45
                    // used gives 15 × 60000 = 900000 ms, while 70 used still gives 60000 ms.
                    val millisecondsTimeLimit = if (today.playTimeLimit > 0) max(today.playTimeLimit - today.usedUpMinutes, 1) * minutes1 else Long.MAX_VALUE
                    val millisecondsBedTimeAlarm = if (today.bedTimeAlarm > 0) max(today.minutesToBedTime, 1) * minutes1 else Long.MAX_VALUE
                    // Fire 10 minutes early while the warning has not been shown yet
                    val millisecondsAlarm = min(millisecondsTimeLimit, millisecondsBedTimeAlarm) - (if (!today.warning10MinutesShowed && min(millisecondsTimeLimit, millisecondsBedTimeAlarm) > minutes10 ) minutes10 else 0L)
                    // Long.MAX_VALUE never reaches this call, because the branch above excludes
                    // the case where both limits are off. Example: 15 minutes of play left, 40 to
                    // bed time, warning not shown gives min 900000 > 600000, so the alarm is set
                    // at 300000 ms. With 8 minutes left, 480000 is not > 600000, so it fires at
                    // the deadline itself.
                    setAlarm(context, millisecondsAlarm)
                }
            }
        }

        /**
         * milliseconds is a delay from now. On the job path, equal minimum latency and deadline
         * make the job run at that delay. Scheduling the same jobId replaces a pending job, and
         * setting the same PendingIntent replaces its earlier alarm.
         */
        private fun setAlarm(context: Context, milliseconds: Long) {
            context.writeLog( "Setting alarm ${milliseconds / 1000 / 60} minutes" )
            if (Akme.upperOrEqualToLollipop()) {
                val serviceComponent = ComponentName(context, AlarmLimitTimeJobService::class.java)
                val builder = JobInfo.Builder(jobId, serviceComponent)
                builder.setMinimumLatency(milliseconds)
                builder.setOverrideDeadline(milliseconds)
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.schedule(builder.build())
            } else {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
                intent.action = actionName
                val scheduledIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0)
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock
                // changes do not shift the alarm.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, scheduledIntent)
            }
        }

        /**
         * Cancelling the PendingIntent as well as the alarm matters because alarmIsWorking detects
         * the old-API alarm by the PendingIntent's existence.
         */
        private fun cancelAlarm(context: Context) {
            context.writeLog("Canceling alarm")
            if (Akme.upperOrEqualToLollipop()) {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(jobId)
            } else {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
                intent.action = actionName
                val scheduledIntent = PendingIntent.getBroadcast(context, alarmRequestCode, intent, 0)
                alarmManager.cancel(scheduledIntent)
                scheduledIntent.cancel()
            }
        }

        /**
         * From Lollipop on, a wake-up counts as working if a pending job has jobId. Before that,
         * FLAG_NO_CREATE returns an existing matching PendingIntent, or null when none exists.
         */
        private fun alarmIsWorking(context: Context): Boolean {
            if (Akme.upperOrEqualToLollipop()) {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val isWorking = jobScheduler.allPendingJobs.firstOrNull { it.id == jobId }
                if (isWorking != null) {
                    "Alarm was setted to ${isWorking.minLatencyMillis / 1000 / 60} minutes".logD(tag)
                    return true
                }
                return false
            } else {
                val intent = Intent(context, AlarmLimitTimeReceiver::class.java)
                intent.action = actionName
                val isWorking = PendingIntent.getBroadcast(context, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE)
                if (isWorking != null) {
                    return true
                }
                return false
            }
        }
    }
}
