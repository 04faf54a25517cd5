/*
 * Opens the launcher's PIN menu and presses its items one at a time, checking what each one
 * changes. The items cover today's extra minutes, the no-limit flag and the limit job, pause and
 * its resting message, today's groups and the apps they add, and the remote and purchase screens.
 * They also cover the store, settings and home-chooser screens and the camera capture flow. Each
 * test builds a launcher through startWithPinMenu or start, both of which idle the main looper.
 * Dialogs are taken from the fragment manager by tag before their buttons are clicked. Data a test
 * adds to the Realm repositories or to the kid's limits is removed or restored in its finally
 * block.
 */
package com.bramerex.ui.launcher

import com.bramerex.clickItem
import com.bramerex.payRemote
import com.bramerex.enterPin
import akme.getGroupsDay
import akme.getGroupsIds
import akme.getRestingTime
import akme.isPause
import akme.setWizardShowed
import akme.toKey
import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.R
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.AppRepository
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.KidPurchase
import com.bramerex.models.PlayLimits
import com.bramerex.models.RestingTime
import com.bramerex.models.TypeApplication
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.LauncherWorkspace
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.launcher.dialog.ManageTimeDialog
import com.bramerex.ui.launcher.dialog.SelectCameraDialog
import com.bramerex.ui.launcher.dialog.SelectGroupsTodayDialog
import com.bramerex.ui.launcher.dialog.SelectRestTimeDialog
import com.bramerex.ui.purchase.PurchaseActivity
import com.bramerex.ui.remote.RemoteActivity
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The parents' menu items, used from the launcher once the PIN has opened the menu. */
@RunWith(RobolectricTestRunner::class)
class ParentsMenuTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val repository = RepositoryService()

    @Before
    fun finishedWizard() {
        app.setWizardShowed()
        // The workspace is a shared static, so each test starts on Apps.
        LauncherWorkspace.Workspaces.current = LauncherWorkspace.Workspaces.Apps
    }

    @Test
    fun addTimeChangesTodaysDailyAndTheAlarm() {
        val kid = repository.getKidOrCreate().unsafeRunSync()
        // Every day gets 600 minutes with 0 in the second field; the daily record is created and
        // its no-limit flag cleared, so the limit applies.
        repository.saveKidAllWeekTimes(PlayLimits(600, 0)).unsafeRunSync()
        repository.getDailyOrCreate().unsafeRunSync()
        repository.saveNoLimitDaily(false).unsafeRunSync()
        try {
            val activity = startWithPinMenu().get()
            // Read after start, as the baseline that the 20 minutes are added to.
            val added = repository.getDailyOrCreate().unsafeRunSync().minutesAdded

            manageTime(activity).apply {
                // The dialog's custom view holds one row. Clicking child 2 twice and child 0 once
                // leaves the text in child 1 at "+20", which the positive button then applies.
                val row = findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as ViewGroup
                listOf(2, 2, 0).forEach { row.getChildAt(it).performClick() }
                assertEquals("+20", ((row.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString())
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            // minutesAdded grows by exactly 20, and an add-time event with data "20" is stored.
            assertEquals(added + 20, repository.getDailyOrCreate().unsafeRunSync().minutesAdded)
            assertTrue(events(EventAction.AddTimeTodayAction).any { it.data == "20" })
            val today = activity.launcherModel.todayDailyState.getValue()!!
            // The limit is the kid's 600 plus all added minutes, for example 600 + 0 + 20 = 620.
            assertEquals(600 + added + 20, today.playTimeLimit)
            // The job with id 1000 waits until ten minutes before the limit. With a limit of 620
            // and 100 minutes used, that is (620 - 100 - 10) × 60000 = 30,600,000 ms.
            assertEquals((today.playTimeLimit - today.usedUpMinutes - 10) * 60000L, alarm()!!.minLatencyMillis)

            // The negative button removes the add-time event with data "20", and the test then
            // expects the used-up minutes to read 0.
            manageTime(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            assertTrue(events(EventAction.AddTimeTodayAction).none { it.data == "20" })
            assertEquals(0, activity.launcherModel.todayDailyState.getValue()!!.usedUpMinutes)

            // The neutral button sets no limit for today: the job is cancelled, and the menu
            // item's title switches to the no-limit text.
            manageTime(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idle()
            assertTrue(repository.getDailyOrCreate().unsafeRunSync().noLimit)
            assertNull(alarm())
            assertEquals(activity.getString(R.string.no_limit_today), title(activity, R.id.menu_launcher_add_time))

            // A plain click on the item while play is unlimited turns the limit back on.
            activity.findViewById<View>(R.id.menu_launcher_add_time).performClick()
            idle()
            assertFalse(repository.getDailyOrCreate().unsafeRunSync().noLimit)
        } finally {
            // Restores the kid's limits and leaves the no-limit flag off for the tests that
            // follow.
            repository.saveKid(kid).unsafeRunSync()
            repository.saveNoLimitDaily(false).unsafeRunSync()
        }
    }

    @Test
    fun pauseShowsTheRestingMessageUntilResumed() {
        val activity = startWithPinMenu().get()

        // The first click opens the rest-time choice, and picking homework pauses play with that
        // resting time.
        activity.findViewById<View>(R.id.menu_launcher_pause).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("dialog") as SelectRestTimeDialog)
            .dialog!!.findViewById<View>(R.id.rest_time_homework).performClick()
        idle()

        assertTrue(app.isPause())
        assertEquals(RestingTime.Homework, app.getRestingTime())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_message_content).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.launcher_message_text).text.isNotBlank())
        assertEquals(activity.getString(R.string.launcher_menu_item_resume_title), title(activity, R.id.menu_launcher_pause))

        // A second click on the same item resumes play: pause is off, the message hides and the
        // title goes back to pause.
        activity.findViewById<View>(R.id.menu_launcher_pause).performClick()
        idle()
        assertFalse(app.isPause())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launcher_message_content).visibility)
        assertEquals(activity.getString(R.string.launcher_menu_item_pause_title), title(activity, R.id.menu_launcher_pause))
    }

    @Test
    fun groupsOfTodayNeedAPurchaseOrAPromotedAppThenReloadTheApps() {
        val installed = AppPromotedStatus.AppPromotedInstalled.code
        // Removes every promoted app marked as installed, so that the first groups click finds
        // none and shows the purchase prompt.
        AppPromotedRepository().delete { equalTo("status", installed) }
        // A group holding one app, with ids in the 97xx range that the finally block deletes.
        GroupAppRepository(9702, "Weekend 97").save()
        AppRepository(9701, "Chess 97", "org.chess97", "org.chess97.Main", 1, 9702).save()
        try {
            val activity = startWithPinMenu().get()
            activity.findViewById<View>(R.id.menu_launcher_groups).performClick()
            idle()
            assertPurchasePrompt(activity, R.string.groups_purchase_message)

            // Once a promoted app is installed, the same item opens the groups dialog with no
            // purchase; the PIN is entered again before the click.
            AppPromotedRepository(9703, "Promo 97", "org.promo97", status = installed).save()
            enterPin(activity)
            activity.findViewById<View>(R.id.menu_launcher_groups).performClick()
            idle()
            val groups = activity.supportFragmentManager.findFragmentByTag("group_dialog") as SelectGroupsTodayDialog
            (groups.dialog as AlertDialog).apply {
                // The row is found by its label rather than by a fixed index, because other groups
                // may already be stored.
                val position = (0 until listView.adapter.count).first { listView.adapter.getItem(it) == "Weekend 97" }
                listView.performItemClick(listView.getChildAt(position), position, position.toLong())
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()

            // Saving records today's key as the groups day and adds the group's id, and the
            // launcher's app list then includes the group's app.
            assertEquals(Date().toKey(), app.getGroupsDay())
            assertTrue(app.getGroupsIds().contains(9702L))
            assertTrue(activity.launcherModel.applicationsState.getValue()!!.any { it.name == "Chess 97" })
        } finally {
            AppRepository().delete { equalTo("id", 9701L) }
            GroupAppRepository().delete { equalTo("id", 9702L) }
            AppPromotedRepository().delete { equalTo("id", 9703L) }
        }
    }

    @Test
    fun remoteOpensForRemotePremiumElseThePurchasePrompt() {
        // The controller is kept so that the activity can be paused and resumed after the payment.
        val controller = startWithPinMenu()
        val activity = controller.get()
        activity.findViewById<View>(R.id.menu_launcher_remote).performClick()
        idle()
        assertPurchasePrompt(activity, R.string.remote_purchase_message)

        // After payRemote, a pause and resume is expected to make the launcher see the purchase;
        // payRemote(false) runs in finally even if a click throws.
        payRemote(true)
        try {
            controller.pause().resume()
            idle()
            activity.findViewById<View>(R.id.menu_launcher_remote).performClick()
            idle()
        } finally {
            payRemote(false)
        }
        // The remote screen must be started for result with request code 15001.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RemoteActivity::class.java.name, started.intent.component?.className)
        assertEquals(15001, started.requestCode)
    }

    @Test
    fun googlePlaySettingsAndQuitStartTheirScreens() {
        // Registers a launcher activity for the store package, so that the Google Play item has
        // something to resolve to.
        val store = ComponentName("com.android.vending", "com.android.vending.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = startWithPinMenu().get()
        // Each call takes the next started activity, so each assert consumes exactly one intent.
        val started = { shadowOf(activity).nextStartedActivity }

        activity.findViewById<View>(R.id.menu_launcher_google_play).performClick()
        idle()
        assertEquals("com.android.vending", started().component?.packageName)

        activity.findViewById<View>(R.id.menu_launcher_settings_android).performClick()
        idle()
        assertEquals(Settings.ACTION_SETTINGS, started().action)

        activity.findViewById<View>(R.id.menu_launcher_quit).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started().action)

        // Without a default-apps screen, the home chooser is forced through ResetLauncher.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.menu_launcher_quit).performClick()
        idle()
        started().apply {
            assertEquals(Intent.ACTION_MAIN, action)
            assertTrue(hasCategory(Intent.CATEGORY_HOME))
        }
        // Afterwards, ResetLauncher's enabled state is back at the default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, ResetLauncher::class.java)))
    }

    @Test
    fun cameraAsksPhotoOrVideoThenStartsTheSystemCamera() {
        // A capture activity that answers both image and video capture, so the launcher's camera
        // intents resolve.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE).forEach {
            shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(it).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // A plain start is enough here, as the camera entry is reached from the workspace without
        // the PIN menu.
        val activity = start().get()

        openCamera(activity, R.id.photo)
        shadowOf(activity).nextStartedActivityForResult.apply {
            assertEquals(BrameRexActivity.REQUEST_IMAGE_CAPTURE, requestCode)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            // The output target is a URI with the app's file-provider authority.
            assertEquals("com.bramerex.fileprovider", intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)?.authority)
        }

        openCamera(activity, R.id.video)
        val capture = shadowOf(activity).nextStartedActivityForResult.apply {
            assertEquals(BrameRexActivity.REQUEST_VIDEO_CAPTURE, requestCode)
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.action)
        }

        // The recorded video is saved and reads back as its event in the parents' day detail.
        val recorded = File(app.cacheDir, "recorded.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Returns RESULT_OK with a file URI pointing at the recorded bytes. The test then expects
        // the last event that getEventsByDay returns for 1L and today to be a video capture.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(recorded)))
        idle()
        val day = RepositoryService().getEventsByDay(1L, Calendar.getInstance()).unsafeRunSync()
        assertEquals(EventAction.CaptureVideoAction, day.last().actionType)
    }

    private fun start(): ActivityController<BrameRexActivity> {
        val controller = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
        idle()
        return controller
    }

    /**
     * Starts the launcher and types the PIN; the PIN menu must then be visible, or the test stops
     * here.
     */
    private fun startWithPinMenu() = start().also {
        enterPin(it.get())
        assertEquals(View.VISIBLE, it.get().findViewById<View>(R.id.pin_menu).visibility)
    }

    /**
     * Takes the activity and passes its PinView to the imported enterPin, which picks that
     * overload by its parameter type, then idles.
     */
    private fun enterPin(activity: BrameRexActivity) {
        val pin = activity.findViewById<PinView>(R.id.pin_keyboard)
        enterPin(pin)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    private fun events(action: EventAction) = EventRepository().query { equalTo("actionType", action.id) }

    /**
     * Null when no job with id 1000 is pending.
     */
    private fun alarm() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.firstOrNull { it.id == 1000 }

    private fun title(activity: BrameRexActivity, item: Int) =
        activity.findViewById<View>(item).findViewById<TextView>(R.id.launcher_menu_item_title).text.toString()

    private fun manageTime(activity: BrameRexActivity): AlertDialog {
        activity.findViewById<View>(R.id.menu_launcher_add_time).performClick()
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("dialog") as ManageTimeDialog).dialog as AlertDialog
    }

    /**
     * Takes the newest dialog Robolectric has seen and checks its message. It then presses the
     * positive button and expects the purchase screen to be started for result with code 15002.
     */
    private fun assertPurchasePrompt(activity: BrameRexActivity, message: Int) {
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(message), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, started.intent.component?.className)
        assertEquals(15002, started.requestCode)
    }

    /**
     * Finds the camera entry in the launcher's app list, clicks its row, then clicks the photo or
     * video choice in the camera dialog. indexOfFirst yields -1 if there is no camera entry, and
     * that -1 is passed to clickItem as the position.
     */
    private fun openCamera(activity: BrameRexActivity, choice: Int) {
        val recycler = activity.findViewById<RecyclerView>(R.id.apps_recycler)
        val position = activity.launcherModel.applicationsState.getValue()!!
            .indexOfFirst { it.isBrameRexApp(TypeApplication.KidLauncherApplications.Camera) }
        clickItem(recycler, position)
        (activity.supportFragmentManager.findFragmentByTag("dialog") as SelectCameraDialog).dialog!!.findViewById<View>(choice).performClick()
        idle()
    }
}
