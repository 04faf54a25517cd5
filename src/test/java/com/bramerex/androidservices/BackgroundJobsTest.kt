package com.bramerex.androidservices

import android.app.ActivityManager
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import akme.getAndroidId
import akme.setRemotePremium
import com.bramerex.broadcasts.BatteryLevelReceiver
import com.bramerex.broadcasts.BootReceiver
import com.bramerex.broadcasts.StatusServiceReceiver
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.jobs.AlarmLimitTimeJobService
import com.bramerex.models.DailyDatabase
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.PlayState
import com.bramerex.models.StatusDatabase
import com.bramerex.models.TodayDailyState
import com.bramerex.ui.commons.widgets.LauncherMessageView
import com.bramerex.ui.launcher.BrameRexActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.vicpin.krealmextensions.queryAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The background jobs as Android starts them: boot, tile, notification actions, time-limit alarms, app blocker. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun notDefaultLauncher() = app.packageManager.setComponentEnabledSetting(
            ComponentName(app, BrameRexActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

    private fun broadcastActions() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun bootRecordsAScreenOnEvent() {
        val before = EventRepository().queryAll().count { it.actionType == EventAction.TurnOnScreenAction.id }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(before + 1, EventRepository().queryAll().count { it.actionType == EventAction.TurnOnScreenAction.id })
    }

    @Test
    fun tileOpensTheDefaultAppsSettingsWhenNotDefault() {
        notDefaultLauncher()

        Robolectric.buildService(LauncherTileService::class.java).create().get().onClick()

        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun notificationActionsAskTheLauncher() {
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.detailsAction))
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.quitBrameRexAction))

        assertEquals(listOf(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "com.bramerex.access_details",
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "com.bramerex.close_service"), broadcastActions())
    }

    @Test
    fun notificationActionsWhenNotDefaultOpenSystemDetailsAndKillTheService() {
        notDefaultLauncher()

        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.detailsAction))
        StatusServiceReceiver().onReceive(app, Intent(StatusServiceReceiver.quitBrameRexAction))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.bramerex", started.action to started.dataString)
        assertEquals("com.bramerex.kill_service", broadcastActions().last())
    }

    @Test
    fun lowBatteryGoesToFirebaseForRemotePremiumOnly() {
        val id = app.getAndroidId()
        listOf("status", "dailies").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100))

        app.setRemotePremium(false)
        BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertNull(read("status/$id", StatusDatabase::class.java))

        app.setRemotePremium(true)
        BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertEquals(12, read("status/$id", StatusDatabase::class.java)!!.batteryLevel)
        assertNotNull(read("dailies/$id", DailyDatabase::class.java))
        app.setRemotePremium(false)
    }

    @Test
    fun alarmIsSetTenMinutesBeforeThePlayLimit() {
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))

        val job = jobs().single { it.id == 1000 }
        assertEquals(AlarmLimitTimeJobService::class.java.name, job.service.className)
        assertEquals(20 * 60000L, job.minLatencyMillis)
    }

    @Test
    fun alarmIsCancelledWhenPlayIsOverOrThereIsNoLimit() {
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))
        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 60, playState = PlayState.PlayOver))
        assertTrue(jobs().isEmpty())

        AlarmLimitTime.initAlarmIfNecessary(app, state(playTimeLimit = 60, usedUpMinutes = 30))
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
    fun appBlockerStartedTwiceRegistersOnceAndAnswersThePing() {
        val controller = Robolectric.buildService(AppCheckerService::class.java).create().startCommand(0, 1).startCommand(0, 2)

        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver === receiver(controller.get()) })
        receive(controller.get(), Intent(AppCheckerService.checkServiceAlivePingAction))
        assertEquals(AppCheckerService.checkServiceAlivePongAction, broadcastActions().last())
        assertTrue(shadowOf(controller.get()).lastForegroundNotificationId != 0)
        controller.destroy()
    }

    @Test
    fun timeFinishedMonsterClosesOnTheThirdTapAndGoesHome() {
        val controller = Robolectric.buildService(AppCheckerService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        receive(service, Intent(AppCheckerService.warningTimeFinished).putExtra(AppCheckerService.messageWarningKey, "Time is over")
                .putExtra(AppCheckerService.colorWarningKey, 0).putExtra(AppCheckerService.colorIdWarningKey, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val overlays = { Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<LauncherMessageView>() }
        val monster = overlays().single()

        repeat(2) { monster.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(listOf(monster), overlays())
        monster.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(overlays().isEmpty())
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        controller.destroy()
    }

    /** The service's own receiver, called directly. */
    private fun receiver(service: AppCheckerService) =
            AppCheckerService::class.java.getDeclaredField("broadcastReceiver").apply { isAccessible = true }.get(service) as BroadcastReceiver

    private fun receive(service: AppCheckerService, intent: Intent) = receiver(service).onReceive(service, intent)

    private fun jobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    private fun state(playTimeLimit: Int, usedUpMinutes: Int, playState: PlayState = PlayState.Normal) =
            TodayDailyState(2026, 12, 17, false, 0, playTimeLimit, 0, usedUpMinutes, playState, 50, 0, false)

    private fun <T> read(path: String, type: Class<T>): T? {
        var value: T? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                value = dataSnapshot.getValue(type)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }
}
