/*
 * Starts the launcher with a finished wizard and checks how it reflects stored state: the kid's
 * daily limits and play state, the kid's name, colour and avatar, the broadcasts it receives and
 * sends, and the premium badges after a purchase. Each test changes shared stores through
 * RepositoryService and the application's settings. So the setup saves the current kid and clears
 * pause, and the teardown restores the kid, clears pause and removes the avatar. Tests that change
 * the daily record or remote data undo that in their own finally blocks. Results are read from
 * views, pending jobs, broadcasts recorded by Robolectric and stored events.
 */
package com.bramerex.ui.launcher

import com.bramerex.payRemote
import com.bramerex.find
import com.bramerex.enterPin
import akme.Akme
import akme.addReloadUi
import akme.formatMinutes
import akme.getAndroidId
import akme.getMinuteOfDayNow
import akme.getNotificacionKeys
import akme.isRemotePremium
import akme.setKidAvatar
import akme.removeKidAvatar
import akme.setKillingApps
import akme.setNotificacionKeys
import akme.setPIN
import akme.setPause
import akme.setWizardShowed
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.R
import com.bramerex.androidservices.AppCheckerService
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.Kid
import com.bramerex.models.KidPurchase
import com.bramerex.models.ParentsDatabase
import com.bramerex.models.PlayLimits
import com.bramerex.models.PlayState
import com.bramerex.models.RelationsDatabase
import com.bramerex.models.ReloadUi
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.LauncherWorkspace
import com.bramerex.ui.commons.widgets.PinView
import com.google.firebase.database.FirebaseDatabase
import com.vicpin.krealmextensions.query
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The launcher's state: today's limits, the kid and theme, the broadcasts it answers, purchases. */
@RunWith(RobolectricTestRunner::class)
class LauncherStateTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val repository = RepositoryService()
    /**
     * Snapshot of the kid taken at setup and written back after each test, so limits, names and
     * colours saved by one test do not carry over.
     */
    private lateinit var kidBefore: Kid

    @Before
    fun finishedWizard() {
        app.setWizardShowed()
        app.setPause(false)
        // The current workspace is a shared static, so it is reset to Apps in case an earlier test
        // left another one.
        LauncherWorkspace.Workspaces.current = LauncherWorkspace.Workspaces.Apps
        kidBefore = repository.getKidOrCreate().unsafeRunSync()
    }

    @After
    fun restoreKid() {
        repository.saveKid(kidBefore).unsafeRunSync()
        app.setPause(false)
        app.removeKidAvatar()
    }

    @Test
    fun todaysLimitsAreShownAlarmedAndOverAtBedTime() {
        // The later limits use 1 as the bed time shown in the menu. The test runs only once the
        // minute of day is past 1, so that this bed time has already been reached.
        assumeTrue(Akme.getMinuteOfDayNow() > 1)
        // Cancels any minutes added to today so that the total is exactly the kid's 600; the same
        // amount is added back in finally.
        val added = repository.getDailyOrCreate().unsafeRunSync().minutesAdded
        repository.saveNoLimitDaily(false).unsafeRunSync()
        repository.saveAddTimeLimitDaily(-added).unsafeRunSync()
        try {
            // 600 minutes of play with 0 in the second field, which the menu shows as no bed time
            // ("--:--").
            saveKid(PlayLimits(600, 0))
            AlarmLimitTime.reset(app)
            val activity = start().get()
            val today = activity.launcherModel.todayDailyState.getValue()!!

            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_content).visibility)
            assertEquals(600.formatMinutes(), timeValue(activity, R.id.menu_info_total_time))
            // The rest is 600 minus the minutes already used today, for example 600 - 45 = 555
            // before formatting. The used minutes come from the launcher's own state, so the time
            // of day of the run does not matter.
            assertEquals((600 - today.usedUpMinutes).formatMinutes(), timeValue(activity, R.id.menu_info_rest_time))
            assertEquals("--:--", timeValue(activity, R.id.menu_info_bed_time))
            // With time left, a job with id 1000 is pending and the last play-state broadcast
            // carries today's state.
            assertTrue(jobs().any { it.id == 1000 })
            assertEquals(today.playState.id, lastPlayState())

            // Only the second field changes, to 1; the reload-time broadcast makes the already
            // running launcher read it again.
            saveKid(PlayLimits(600, 1))
            app.sendBroadcast(Intent(BrameRexActivity.reloadTimeAction))
            idle()

            // Past bed time the content is replaced by the message view, whose text is one of
            // monster_say_bed_time_0 to _2. The job is then gone, and the last play state sent is
            // BedTime.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.launcher_content).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_message_content).visibility)
            assertTrue(activity.findViewById<View>(R.id.launcher_message_complete).findViewById<TextView>(R.id.launcher_message_text).text.toString() in
                (0..2).map { app.getString(app.resources.getIdentifier("monster_say_bed_time_$it", "string", app.packageName)) })
            assertEquals(1.formatMinutes(), timeValue(activity, R.id.menu_info_bed_time))
            assertFalse(jobs().any { it.id == 1000 })
            assertEquals(PlayState.BedTime.id, lastPlayState())
        } finally {
            // Puts back the added minutes removed at the start, even when an assert has failed.
            repository.saveAddTimeLimitDaily(added).unsafeRunSync()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun kidsNameThemeAndNewMonsterAreShown() {
        // The test expects kid colour 1, saved below, to show as colorTheme1.
        val orange = ContextCompat.getColor(app, R.color.colorTheme1)
        saveKid(PlayLimits(0, 0), name = "Mia", color = 0)
        // Paused while the colour changes, as it would be in the parents' area; pause is lifted
        // before the reload-today broadcast.
        app.setPause(true)
        val controller = start()
        val activity = controller.get()
        assertTrue(activity.findViewById<TextView>(R.id.launcher_header_name).text.contains("Mia"))

        // The parent picks the orange monster in the parents' area while play is paused.
        repository.saveKidColor(1).unsafeRunSync()
        // Queues a theme reload, which the pause and resume below are expected to consume.
        app.addReloadUi(ReloadUi.ThemeReloadUi)
        controller.pause().resume()
        idle()
        app.setPause(false)
        app.sendBroadcast(Intent(BrameRexActivity.reloadTodayAction))
        idle()

        assertEquals(orange, activity.findViewById<TextView>(R.id.launcher_header_name).currentTextColor)
        assertEquals(orange, (activity.findViewById<View>(R.id.launcher_bottom_content).background as ColorDrawable).color)
        // The views are drawn into bitmaps and scanned for pixels close to the theme colour, so
        // anti-aliasing and scaling do not break the match.
        assertTrue(colours(activity.findViewById(R.id.icon_apps)).any { near(it, orange) })
        // Each monster is drawn in its own colour (monster_<colour>).
        fun monsterColour(id: Int) = BitmapFactory.decodeResource(app.resources, id).let { it.getPixel(it.width / 2, it.height / 2) }
        val monster = colours(activity.findViewById(R.id.launcher_header_monster))
        assertTrue(monster.any { near(it, monsterColour(R.drawable.monster_1)) })
        assertFalse(monster.any { near(it, monsterColour(R.drawable.monster_0)) })

        // Any avatar path works here; the test only checks that the avatar view replaces the
        // monster after a reload broadcast.
        app.setKidAvatar("file:///sdcard/mia.png")
        app.sendBroadcast(Intent(BrameRexActivity.reloadKillingAppsAction))
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_header_avatar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launcher_header_monster).visibility)
    }

    @Test
    fun broadcastsFromTheServicesReachTheLauncher() {
        // Sets the PIN before start; the PIN dialogs later in the test are filled through
        // enterPin.
        app.setPIN("0000")
        val activity = start().get()

        // The killed package arrives as an extra and is stored as the data of an app-killed event;
        // screen-off is stored as an event of its own.
        app.sendBroadcast(Intent(BrameRexActivity.appKilledAction).putExtra("nameAppKillingAppsKey", "com.example.killed"))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(events(EventAction.AppKilledAction).any { it.data == "com.example.killed" })
        val offs = events(EventAction.TurnOffScreenAction).size
        assertTrue(offs > 0)

        // A pong ends the liveness check, so the next screen-on pings the app blocker again.
        app.sendBroadcast(Intent("com.bramerex.service_alive_pong"))
        idle()
        // Counted before screen-on, so that the assert checks for exactly one new ping.
        val pings = pings()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals(pings + 1, pings())
        assertTrue(events(EventAction.TurnOnScreenAction).isNotEmpty())

        // The reload is sent with killing off, and the setting is then switched back on. The
        // assert reads the killing-apps broadcast sent during the reload, which must carry false;
        // true is used as the default if the extra is missing.
        app.setKillingApps(false)
        app.sendBroadcast(Intent(BrameRexActivity.reloadKillingAppsAction))
        idle()
        app.setKillingApps(true)
        assertFalse(shadowOf(app).broadcastIntents.last { it.action == "com.bramerex.killing_apps" }.getBooleanExtra("killingAppsChangedKey", true))

        // Both of these actions open a confirmation dialog and then the PIN dialog before any
        // screen starts; throughThePin clicks through both.
        app.sendBroadcast(Intent(BrameRexActivity.accessDetailsAction))
        idle()
        throughThePin(activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        app.sendBroadcast(Intent(BrameRexActivity.closeServiceAction))
        idle()
        throughThePin(activity)
        // Either of the two settings actions passes.
        assertTrue(shadowOf(activity).nextStartedActivity.action in
            setOf("com.android.settings.PREFERRED_SETTINGS", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))

        // A destroyed app blocker is pinged after 2 s and, with no pong, started 2 s later (real timers).
        app.sendBroadcast(Intent("com.bramerex.service_alive_pong"))
        idle()
        // Started services are cleared, so that the next one taken is the service started for the
        // destroyed checker.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent("com.bramerex.app_checker_destroyed"))
        idle()
        // waitFor sleeps 100 ms between polls and idles the looper each time, for up to 150 polls.
        val started = waitFor { shadowOf(app).nextStartedService }
        assertEquals(AppCheckerService::class.java.name, started.component?.className)
    }

    @Test
    fun purchasesShowBadgesUntilPaidThenKeysAndPushesFollow() {
        val unpaid = start().get()
        // Before payment, both premium menu items carry a badge.
        assertEquals(View.VISIBLE, badge(unpaid, R.id.menu_launcher_remote))
        assertEquals(View.VISIBLE, badge(unpaid, R.id.menu_launcher_groups))
        assertFalse(app.isRemotePremium())

        val id = app.getAndroidId()
        val database = FirebaseDatabase.getInstance().reference
        // Seeds the realtime database with one parent and a relation from this device's id to that
        // parent; the parent's key is the one the launcher is expected to store.
        database.child("parents/parent-phone").setValue(ParentsDatabase("parent", "key-of-parent", "Pixel"))
        database.child("relations/$id").setValue(RelationsDatabase(parentIds = mapOf("parent-phone" to true)))
        // A local mock server answers the send path with a success count and any other path with a
        // group key; port 0 lets it pick a free port.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.path == "/fcm/send") "{\"success\":1,\"failure\":0}" else "{\"notification_key\":\"group-key\"}"
                )
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // Sets the property to the server's root URL; it is cleared in finally.
        System.setProperty("com.bramerex.fcm_url", server.url("/").toString())
        payRemote(true)
        try {
            // A new launcher is started after the payment, and on start it must show the purchase.
            val paid = start().get()
            assertEquals(View.GONE, badge(paid, R.id.menu_launcher_remote))
            assertEquals(View.GONE, badge(paid, R.id.menu_launcher_groups))
            assertTrue(app.isRemotePremium())
            assertEquals(setOf("key-of-parent"), app.getNotificacionKeys())

            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            idle()
            // Takes recorded requests, waiting up to 10 s for each, until one hits the send path.
            // If a wait times out, the sequence ends and first fails.
            val push = generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.path == "/fcm/send" }
            val body = push.body.readUtf8()
            // The push goes to the parent's key and names this device's id.
            assertTrue(body.contains("\"to\":\"key-of-parent\""))
            assertTrue(body.contains(id))
        } finally {
            // Undoes every remote and stored change, so later tests start unpaid, with no keys and
            // no parent relation.
            payRemote(false)
            System.clearProperty("com.bramerex.fcm_url")
            server.shutdown()
            app.setNotificacionKeys(emptySet())
            database.child("relations/$id").setValue(null)
            database.child("parents/parent-phone").setValue(null)
        }
    }

    private fun start(): ActivityController<BrameRexActivity> {
        val controller = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Builds a kid with the same limits on every day (setDaysIndividually false) from a single
     * PlayLimits entry.
     */
    private fun saveKid(limits: PlayLimits, name: String = "Kid", color: Int = 0) =
        repository.saveKid(Kid(name = name, color = color, setDaysIndividually = false, playLimits = listOf(limits))).unsafeRunSync()

    private fun timeValue(activity: BrameRexActivity, id: Int) =
        activity.findViewById<View>(id).findViewById<TextView>(R.id.launcher_time_item_value).text.toString()

    private fun jobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    /**
     * Takes the play state from the last play-state broadcast Robolectric recorded; if none was
     * sent, last throws NoSuchElementException.
     */
    private fun lastPlayState() =
        shadowOf(app).broadcastIntents.last { it.action == "com.bramerex.play_state" }.getStringExtra("playStateKey")

    /**
     * Reads from Realm every stored event whose actionType equals the id of the given action.
     */
    private fun events(action: EventAction) = EventRepository().query { equalTo("actionType", action.id) }

    private fun pings() = shadowOf(app).broadcastIntents.count { it.action == "com.bramerex.service_alive_ping" }

    private fun badge(activity: BrameRexActivity, item: Int) =
        activity.findViewById<View>(item).findViewById<View>(R.id.launcher_menu_item_premium).visibility

    /**
     * Draws the view into an ARGB bitmap of its own size and returns every pixel; the size assert
     * fails with a clear message before createBitmap could throw.
     */
    private fun colours(view: View): IntArray {
        assertTrue(view.width > 0 && view.height > 0)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }

    /**
     * Only opaque pixels match, and each of red, green and blue (bits 16, 8 and 0) must differ by
     * at most 8. For example, 0xFFFF9800 and 0xFFF99A05 differ by 6, 2 and 5, so they match.
     */
    private fun near(a: Int, b: Int) = Color.alpha(a) == 255 &&
        listOf(16, 8, 0).all { Math.abs((a shr it and 0xff) - (b shr it and 0xff)) <= 8 }

    /**
     * Polls every 100 ms and idles the main looper in between, for up to 150 tries, then makes one
     * last call; if that call still returns null, !! fails the test.
     */
    private fun <T : Any> waitFor(value: () -> T?): T {
        repeat(150) {
            value()?.let { return it }
            Thread.sleep(100)
            idle()
        }
        return value()!!
    }

    /**
     * Confirms the dialog tagged "dialog", then finds the PinView inside the dialog tagged
     * "pin_dialog" and types the PIN there.
     */
    private fun throughThePin(activity: BrameRexActivity) {
        (dialog(activity, "dialog") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val pin = find<PinView>((dialog(activity, "pin_dialog") as AlertDialog).findViewById(android.R.id.content))
        enterPin(pin)
        idle()
    }

    /**
     * Fails with a cast or null error if no dialog fragment holds the tag, or if the fragment has
     * no dialog.
     */
    private fun dialog(activity: BrameRexActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.also { assertNotNull(it) }
}
