/*
 * Calls receivers, job services and the app-blocker service directly against the Robolectric
 * application, then checks what they leave behind: broadcast intents, started activities,
 * scheduled jobs, Realm rows and Realtime Database values. The app blocker never runs on its own
 * timer. startedBlocker halts that, tick feeds one usage-stats entry and runs the private
 * TimerTask by reflection, and receive calls the private BroadcastReceiver directly. Tests that
 * save Realm rows use ids from 9950 to 9967 and delete them in finally.
 */
package com.bramerex.androidservices

import com.bramerex.read
import android.app.ActivityManager
import android.app.job.JobScheduler
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import akme.getAndroidId
import akme.setExternalVideoApp
import akme.setRemotePremium
import com.bramerex.R
import com.bramerex.broadcasts.BatteryLevelReceiver
import com.bramerex.broadcasts.BootReceiver
import com.bramerex.broadcasts.StatusServiceReceiver
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.jobs.AlarmLimitTimeJobService
import com.bramerex.models.AppRepository
import com.bramerex.models.DailyDatabase
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.PlayState
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.models.StatusDatabase
import com.bramerex.models.TodayDailyState
import com.bramerex.ui.commons.widgets.LauncherMessageView
import com.bramerex.ui.launcher.BrameRexActivity
import com.google.firebase.database.FirebaseDatabase
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.TimerTask

/** The background jobs as Android starts them: boot, tile, notification actions, time-limit alarms, app blocker. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    /**
     * The application's shadow records the broadcasts and started activities that the tests assert
     * on.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Disabling BrameRexActivity is how these tests make the app count as not being the default
     * launcher.
     */
    private fun notDefaultLauncher() = app.packageManager.setComponentEnabledSetting(
            ComponentName(app, BrameRexActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

    /**
     * Actions of every broadcast sent so far, in sending order.
     */
    private fun broadcastActions() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun bootRecordsAScreenOnEvent() {
        // Counting before and after makes rows already stored irrelevant. The boot must add
        // exactly one screen-on event.
        val before = EventRepository().queryAll().count { it.actionType == EventAction.TurnOnScreenAction.id }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(before + 1, EventRepository().queryAll().count { it.actionType == EventAction.TurnOnScreenAction.id })
    }

    @Test
    fun tileOpensTheDefaultAppsSettingsWhenNotDefault() {
        notDefaultLauncher()

        Robolectric.buildService(LauncherTileService::class.java).create().get().onClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started?.action)
        // NEW_TASK is required because the tile service starts an activity from a non-activity
        // context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun notificationActionsAskTheLauncher() {
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.detailsAction))
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.quitBrameRexAction))

        // Each notification action first closes system dialogs and then sends the app's own
        // broadcast, giving four broadcasts in this order.
        assertEquals(listOf(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "com.bramerex.access_details",
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "com.bramerex.close_service"), broadcastActions())
    }

    @Test
    fun notificationActionsWhenNotDefaultOpenSystemDetailsAndKillTheService() {
        notDefaultLauncher()

        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.detailsAction))
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.quitBrameRexAction))

        val started = shadowOf(app).nextStartedActivity
        // Comparing action and data as a pair checks both in one assert. The data is the package:
        // URI of this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.bramerex", started.action to started.dataString)
        assertEquals("com.bramerex.kill_service", broadcastActions().last())
    }

    @Test
    fun lowBatteryGoesToFirebaseForRemotePremiumOnly() {
        val id = app.getAndroidId()
        // Both paths are cleared first, so any value read later can only come from the receiver
        // calls in this test.
        listOf("status", "dailies").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        // The sticky battery intent reports level 12 on a scale of 100, which the receiver stores
        // as 12.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100))

        app.setRemotePremium(false)
        BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        // Without remote premium the receiver writes nothing to status.
        assertNull(read("status/$id", StatusDatabase::class.java))

        app.setRemotePremium(true)
        BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        // With remote premium, status holds the level from the sticky intent and a daily record is
        // written as well.
        assertEquals(12, read("status/$id", StatusDatabase::class.java)!!.batteryLevel)
        assertNotNull(read("dailies/$id", DailyDatabase::class.java))
        // The flag is reset so that later tests start without remote premium.
        app.setRemotePremium(false)
    }

    @Test
    fun alarmIsSetTenMinutesBeforeThePlayLimit() {
        // A 60-minute limit with 30 minutes used leaves 30 minutes. The alarm fires 10 minutes
        // before the end, so after 20 minutes, which is 20 × 60000 ms.
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))

        // single fails unless exactly one pending job has id 1000.
        val job = jobs().single { it.id == 1000 }
        assertEquals(AlarmLimitTimeJobService::class.java.name, job.service.className)
        assertEquals(20 * 60000L, job.minLatencyMillis)
    }

    @Test
    fun alarmIsCancelledWhenPlayIsOverOrThereIsNoLimit() {
        // Each pair first schedules an alarm, so the second call has one to cancel.
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 60, playState = PlayState.PlayOver))
        assertTrue(jobs().isEmpty())

        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))
        // A limit of 0 cancels the alarm in the same way PlayOver does.
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 0, usedUpMinutes = 30))
        assertTrue(jobs().isEmpty())
    }

    @Test
    fun alarmJobBroadcastsThePlayStateAndFinishes() {
        val service = Robolectric.buildService(AlarmLimitTimeJobService::class.java).create().get()

        service.onStartJob(null)

        assertTrue("com.bramerex.play_state" in broadcastActions())
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun alarmJobFinishesOnAnError() {
        // A stored app row without a package name makes loading today's state fail.
        AppRepository(9950, "Broken", "", "", 1, 1).apply {
            // Reflection stores null in packageName, which the constructor call above doesn't do.
            AppRepository::class.java.getDeclaredField("packageName").apply { isAccessible = true }.set(this, null)
        }.save()
        try {
            val service = Robolectric.buildService(AlarmLimitTimeJobService::class.java).create().get()

            service.onStartJob(null)

            // No play_state broadcast is sent, yet the job still finishes.
            assertFalse("com.bramerex.play_state" in broadcastActions())
            assertTrue(shadowOf(service).isJobFinished)
        } finally {
            // The broken row is removed even when an assert above fails.
            AppRepository().delete { equalTo("id", 9950L) }
        }
    }

    @Test
    fun appBlockerStartedTwiceRegistersOnceAnswersThePingAndBroadcastsItsEnd() {
        // Two start commands on one instance. The receiver must still be registered only once.
        val controller = Robolectric.buildService(AppCheckerService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        val service = controller.get()

        // Compares by identity against the service's own receiver object.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver === receiver(service) })
        receive(service, Intent(AppCheckerService.checkServiceAlivePingAction))
        assertEquals(AppCheckerService.checkServiceAlivePongAction, broadcastActions().last())
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(shadowOf(service).lastForegroundNotificationId != 0)
        // The notification carries exactly two actions in this order, and their PendingIntents
        // hold the details and quit actions.
        assertEquals(listOf(app.getString(R.string.show_details), app.getString(R.string.log_out)), notification.actions.map { it.title.toString() })
        assertEquals(listOf("com.bramerex.details_action", "com.bramerex.quit_kids_launcher_action"),
                notification.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        receive(service, Intent(AppCheckerService.killServiceAction))
        // The kill action makes the service stop itself, and destroying it then sends
        // appCheckerDestroyed as the last broadcast.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertEquals(AppCheckerService.appCheckerDestroyed, broadcastActions().last())
    }

    @Test
    fun appBlockerSendsHomeAppsOutsideTodaysGroupsAndAnyAppOncePlayIsOver() {
        GroupAppRepository(9960, "Today").save()
        GroupAppRepository(9961, "Not today").save()
        (listOf(PlayTimeGroupAppRepository.allDays) + (1..7)).forEachIndexed { i, day -> PlayTimeGroupAppRepository(9960L + i, day = day, groupId = 9960).save() }
        AppRepository(9960, "Today", "com.example.today", "com.example.today.Main", 1, 9960).save()
        AppRepository(9961, "Not today", "com.example.nottoday", "com.example.nottoday.Main", 1, 9961).save()
        try {
            val service = startedBlocker().get()

            tick(service, "com.example.today")
            // The launcher's own package is never sent home.
            tick(service, "com.bramerex")
            assertEquals(emptyList<String>(), killed())
            tick(service, "com.example.nottoday")
            assertEquals(listOf("com.example.nottoday"), killed())
            assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
            // Sending an app home starts a HOME intent, and the ActivityManager shadow records the
            // package whose background processes were killed.
            assertEquals("com.example.nottoday", shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)

            // Once PlayOver arrives, every app except the launcher is sent home, so today's app
            // follows.
            receive(service, Intent(AppCheckerService.playState).putExtra(AppCheckerService.playStateKey, PlayState.PlayOver.id))
            tick(service, "com.example.today")
            tick(service, "com.bramerex")
            assertEquals(listOf("com.example.nottoday", "com.example.today"), killed())
        } finally {
            GroupAppRepository().delete { `in`("id", arrayOf(9960L, 9961L)) }
            PlayTimeGroupAppRepository().delete { equalTo("groupId", 9960L) }
            AppRepository().delete { `in`("id", arrayOf(9960L, 9961L)) }
        }
    }

    @Test
    fun appBlockerActionsChangeWhatItSendsHome() {
        val service = startedBlocker().get()

        // Packages passed with loadAppsAction are let through, so ticking com.example.loaded sends
        // nothing home.
        receive(service, Intent(AppCheckerService.loadAppsAction).putExtra(AppCheckerService.appsKey, arrayOf("com.example.loaded")))
        tick(service, "com.example.loaded")
        // The external video app stored in preferences is let through once loadVideoAppAction has
        // been received.
        app.setExternalVideoApp("com.example.video")
        receive(service, Intent(AppCheckerService.loadVideoAppAction))
        tick(service, "com.example.video")
        receive(service, Intent(AppCheckerService.googlePlayAllowedAction).putExtra(AppCheckerService.googlePlayAllowedChangedKey, true))
        tick(service, "com.android.vending")
        // com.example.loaded is ticked again after the Google Play change and still passes.
        tick(service, "com.example.loaded")
        receive(service, Intent(AppCheckerService.googlePlayAllowedAction).putExtra(AppCheckerService.googlePlayAllowedChangedKey, false))
        tick(service, "com.android.vending")
        // Google Play is sent home but its process is not killed.
        assertEquals(null, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        // ignoreNextAppAction spares just the next unknown app. Cancelling it with
        // removeIgnoreNextAppAction before the tick lets com.example.blocked be sent home.
        receive(service, Intent(AppCheckerService.ignoreNextAppAction))
        tick(service, "com.example.spared")
        receive(service, Intent(AppCheckerService.ignoreNextAppAction))
        receive(service, Intent(AppCheckerService.removeIgnoreNextAppAction))
        tick(service, "com.example.blocked")
        // With killing switched off, even an unknown app is left alone.
        receive(service, Intent(AppCheckerService.killingAppsAction).putExtra(AppCheckerService.killingAppsChangedKey, false))
        tick(service, "com.example.free")

        // Of the eight ticks, only these two send an app home.
        assertEquals(listOf("com.android.vending", "com.example.blocked"), killed())
    }

    @Test
    fun warningMonstersCloseOnTheThirdTap() {
        val service = startedBlocker().get()
        // Overlays are read from the window-manager shadow of the service's WINDOW_SERVICE, and
        // only LauncherMessageView instances count.
        val overlays = { Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<LauncherMessageView>() }

        // Each warning shows the monster; all but the 10-minute one go home once it is closed.
        listOf(AppCheckerService.warningTimeFinished to true, AppCheckerService.warningAppKilledAction to true,
                AppCheckerService.warningRestingTime to true, AppCheckerService.warning10MinutesAction to false).forEach { (action, home) ->
            receive(service, Intent(action).putExtra(AppCheckerService.messageWarningKey, "Monster says")
                    .putExtra(AppCheckerService.colorWarningKey, 0).putExtra(AppCheckerService.colorIdWarningKey, 0))
            // One second of looper time lets the overlay be added before it is looked up. single
            // fails unless exactly one monster is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val monster = overlays().single()

            // Two taps leave the same monster in place. The third tap removes it.
            repeat(2) { monster.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
            assertEquals(action, listOf(monster), overlays())
            monster.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

            assertTrue(action, overlays().isEmpty())
            // When no activity was started, the warning counts as not going home.
            assertEquals(action, home, shadowOf(app).nextStartedActivity?.hasCategory(Intent.CATEGORY_HOME) ?: false)
        }
    }

    /**
     * Starts the app blocker with the screen off: the first tick of its own one-second timer then stops the service and
     * cancels itself, so no timer thread acts while the test turns the screen on and runs that tick on its own thread.
     */
    private fun startedBlocker(): ServiceController<AppCheckerService> {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        val controller = Robolectric.buildService(AppCheckerService::class.java).create().startCommand(0, 1)
        // Waits for that first tick (it runs at once on the timer's thread); the outcome does not depend on its timing.
        for (i in 1..1000) if (!shadowOf(controller.get()).isStoppedBySelf) Thread.sleep(10)
        // The wait loop ends early once the service has stopped. This assert fails the test if
        // that never happened within about ten seconds.
        assertTrue("screen off stops the app blocker", shadowOf(controller.get()).isStoppedBySelf)
        // The screen is turned back on, so the ticks run by tick check the foreground app instead
        // of stopping the service.
        power.setIsInteractive(true)
        return controller
    }

    /**
     * Each tick increments this value, so the newest usage entry has the highest last-used time
     * and outranks the entries of earlier ticks.
     */
    private var lastTimeUsed = 0L

    /** One tick of the app blocker's timer with [foreground] as the app used last. */
    private fun tick(service: AppCheckerService, foreground: String) {
        // First stamp 0 and last stamp Long.MAX_VALUE place the entry inside any query window the
        // service uses.
        shadowOf(service.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(foreground)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(++lastTimeUsed).build())
        (AppCheckerService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service) as TimerTask).run()
    }

    /**
     * Package names from app_killed broadcasts in sending order, repeats included.
     */
    private fun killed() = shadowOf(app).broadcastIntents.filter { it.action == "com.bramerex.app_killed" }
            .map { it.getStringExtra(AppCheckerService.nameAppKillingAppsKey) }

    /** The service's own receiver, called directly. */
    private fun receiver(service: AppCheckerService) =
            AppCheckerService::class.java.getDeclaredField("broadcastReceiver").apply { isAccessible = true }.get(service) as BroadcastReceiver

    private fun receive(service: AppCheckerService, intent: Intent) = receiver(service).onReceive(service, intent)

    /**
     * Jobs still pending in the application's JobScheduler.
     */
    private fun jobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    /**
     * Only the limit, the used minutes and the play state vary. Every other field of
     * TodayDailyState is fixed for these tests.
     */
    private fun state(playTimeLimit: Int, usedUpMinutes: Int, playState: PlayState = PlayState.Normal) =
            TodayDailyState(2026, 12, 17, false, 0, playTimeLimit, 0, usedUpMinutes, playState, 50, 0, false)
}
