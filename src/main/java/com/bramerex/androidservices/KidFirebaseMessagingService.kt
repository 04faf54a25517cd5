/*
 * Turns Firebase push messages on a child's device into local state changes and status reports
 * sent back through Firebase. onMessageReceived parses the data payload into a PushNotifications
 * case and dispatches it: refresh only reports the current state, while add-time, pause/resume and
 * restrict/full-access first change local state and then report it through the stateless model.
 * Each asynchronous chain is an Arrow IO binding whose ! steps run in order, and a failing step
 * skips the rest. On success the handlers record analytics and send a broadcast so other
 * components reload; on failure they log. onNewToken forwards a new token under the same premium
 * check.
 */
package com.bramerex.androidservices

import akme.addTime
import akme.checkDrawOverlayPermission
import akme.checkUsageStatsPermission
import akme.getAndroidId
import akme.batteryPercentage
import akme.isKillingApps
import akme.isMyAppLauncherDefault
import akme.isPause
import akme.isRemotePremium
import akme.isScreenOn
import akme.logD
import akme.logE
import akme.pause
import akme.reloadKillingApps
import akme.setKillingApps
import akme.setPause
import akme.setRestingTime
import akme.showWarningRestingTime
import akme.unsafeRunAsyncWithLog

import android.content.Context
import android.content.Intent

import arrow.core.Either
import arrow.effects.extensions.io.monad.binding

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bramerex.actors.androidservices.KidFirebaseMessagingStatelessModel
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.models.Kid
import com.bramerex.models.PushNotifications
import com.bramerex.models.RestingTime
import com.bramerex.services.ApiService
import com.bramerex.services.ContextService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

/**
 * Implements ContextService by exposing baseContext, so the stateless model, which receives this
 * service, can reach a Context.
 */
class KidFirebaseMessagingService : FirebaseMessagingService(), ContextService {
    override fun getContext(): Context = baseContext

    /**
     * Lazy, so the instance is fetched on first use inside a handler rather than while the service
     * object is being constructed.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    /**
     * This one RepositoryService instance is shared by repositoryModel and the stateless model, so
     * both work on the same repository.
     */
    private val repositoryService = RepositoryService()
    private val repositoryModel = RepositoryStatelessModel(repositoryService)
    private val kidFirebaseMessagingStatelessModel: KidFirebaseMessagingStatelessModel by lazy {
        KidFirebaseMessagingStatelessModel(
            this,
            FirebaseService(),
            ApiService(),
            repositoryService,
            EventsService()
        )
    }
    /**
     * Computed once on first use and reused as the device key in every command below.
     */
    private val androidId: String by lazy { getAndroidId() }

    override fun onMessageReceived(message: RemoteMessage) {
        // Notification-only messages with an empty data map are ignored, and so is every message
        // when isRemotePremium() is false.
        if (message.data.isNotEmpty() && isRemotePremium()) {
            ("Message data payload: " + message.data).logD()
            when (val pushNotification = PushNotifications.apply(message.data)) {
                // The four reports are sent in a fixed order: kid, daily, battery, screen. If one
                // fails, the later ones are not sent. No broadcast follows, because nothing local
                // changed.
                PushNotifications.RefreshPushNotification -> binding {
                    val (kid, todayDaily) = !kidFirebaseMessagingStatelessModel.getCurrentState()
                    !kidFirebaseMessagingStatelessModel.send(kid.createFirebaseUpdateKidCommand())
                    !kidFirebaseMessagingStatelessModel.send(
                        Commands.FirebaseUpdateDailyCommand(true, androidId, todayDaily, isPause())
                    )
                    !kidFirebaseMessagingStatelessModel.send(
                        Commands.FirebaseUpdateBatteryCommand(
                            true,
                            androidId,
                            batteryPercentage
                        )
                    )
                    !kidFirebaseMessagingStatelessModel.send(
                        Commands.FirebaseScreenCommand(
                            true,
                            androidId,
                            isScreenOn
                        )
                    )
                }.unsafeRunAsyncWithLog()
                is PushNotifications.AddTimePushNotification -> binding {
                    // The local limit is raised first. Then the event is saved with the time as
                    // text, and only after that is the state re-read.
                    !kidFirebaseMessagingStatelessModel.send(
                        Commands.TodayDailyAddTimeLimitCommand(time = pushNotification.time)
                    )
                    !repositoryModel.send(
                        Commands.SaveEventCommand(
                            EventAction.AddTimeTodayAction,
                            pushNotification.time.toString()
                        )
                    )
                    // Read after the limit change, so the reported todayDaily already includes the
                    // added time.
                    val (_, todayDaily) = !kidFirebaseMessagingStatelessModel.getCurrentState()
                    !kidFirebaseMessagingStatelessModel.send(
                        Commands.FirebaseUpdateDailyCommand(true, androidId, todayDaily, isPause())
                    )
                }.unsafeRunAsync {
                    when (it) {
                        is Either.Right -> {
                            // Analytics and the reload broadcast happen only when the whole chain
                            // succeeded.
                            firebaseAnalytics.addTime(pushNotification.time, true)
                            sendBroadcast(Intent("com.bramerex.reload_time"))
                        }
                        is Either.Left -> "Error trying add time".logE(it.a)
                    }
                }
                is PushNotifications.PausePushNotification -> loadPause(true, pushNotification.restingTime)
                is PushNotifications.ResumePushNotification -> loadPause(false, null)
                is PushNotifications.RestrictAccessPushNotification -> if (!isKillingApps()) {
                    // The isKillingApps guard means a repeated restrict message does not re-set
                    // the flag or send another kid report.
                    loadKillingApps(true)
                } else {
                    "The application is already killing apps".logD()
                }
                is PushNotifications.FullAccessPushNotification -> if (isKillingApps()) {
                    loadKillingApps(false)
                } else {
                    "The application isn't already killing apps".logD()
                }
                is PushNotifications.UnknownPushNotification -> "UnknownPushNotification".logD()
            }
        }
    }

    /**
     * The pause flag is set before the async report so that isPause() reads the new value even if
     * the report fails. A null restingTime, as on resume, leaves any stored resting time
     * untouched.
     */
    private fun loadPause(pause: Boolean, restingTime: RestingTime?) {
        setPause(pause)
        restingTime?.let { setRestingTime(it) }
        binding {
            val (kid, todayDaily) = !kidFirebaseMessagingStatelessModel.getCurrentState()
            !kidFirebaseMessagingStatelessModel.send(
                Commands.FirebaseUpdateDailyCommand(true, androidId, todayDaily, pause)
            )
            // The kid is returned as the chain's result so the success branch can pass it to the
            // warning.
            kid
        }.unsafeRunAsync {
            when (it) {
                is Either.Right -> {
                    if (pause) {
                        // The warning is shown only when pausing. It uses RestingTime.Break when
                        // the message carried no resting time.
                        showWarningRestingTime(it.b, restingTime ?: RestingTime.Break)
                    }
                    firebaseAnalytics.pause(pause, true)
                    sendBroadcast(Intent("com.bramerex.reload_today"))
                }
                is Either.Left -> "Error trying pause to $pause".logE(it.a)
            }
        }
    }

    /**
     * The flag is stored before the report because createFirebaseUpdateKidCommand reads
     * isKillingApps(), so the kid command carries the new value.
     */
    private fun loadKillingApps(killingApps: Boolean) {
        setKillingApps(killingApps)
        binding {
            // Only the kid, the first component of the state, is needed here.
            val (kid) = !kidFirebaseMessagingStatelessModel.getCurrentState()
            !kidFirebaseMessagingStatelessModel.send(
                kid.createFirebaseUpdateKidCommand()
            )
        }.unsafeRunAsync {
            when (it) {
                is Either.Right -> {
                    firebaseAnalytics.reloadKillingApps(killingApps)
                    sendBroadcast(Intent("com.bramerex.reload_killing_apps"))
                }
                is Either.Left -> "Error trying killing apps to $killingApps".logE(it.a)
            }
        }
    }

    /**
     * Extension on Kid whose flags are qualified with the service's this, so they are read from
     * the service. The command is a snapshot of the launcher, usage-stats and overlay state at
     * call time.
     */
    private fun Kid.createFirebaseUpdateKidCommand():
            Commands.FirebaseUpdateKidCommand = Commands.FirebaseUpdateKidCommand(
        true,
        androidId,
        this,
        this@KidFirebaseMessagingService.isKillingApps(),
        this@KidFirebaseMessagingService.isMyAppLauncherDefault(),
        this@KidFirebaseMessagingService.checkUsageStatsPermission(),
        this@KidFirebaseMessagingService.checkDrawOverlayPermission()
    )

    override fun onNewToken(token: String) {
        // The superclass handler runs first. The token is forwarded only for premium.
        super.onNewToken(token)
        if (isRemotePremium()) {
            "New Token received".logD()
            kidFirebaseMessagingStatelessModel.send(
                Commands.FirebaseNewTokenCommand(androidId, token)
            ).unsafeRunAsyncWithLog()
        }
    }
}
