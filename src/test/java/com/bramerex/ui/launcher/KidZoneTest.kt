/*
 * Exercises the launcher, BrameRexActivity, under Robolectric the way a kid would use it. The
 * tests switch workspaces, launch apps, open photos and videos from their recyclers, take a camera
 * shot, and use the PIN-guarded parent menu. Before each test the wizard is marked as shown and
 * the workspace is reset to Apps, since both are shared state that other tests change. Assertions
 * read the launcher model's state holders to find item positions, the shadows for started
 * activities and sent broadcasts, and the Realm tables for saved rows and logged events.
 */
package com.bramerex.ui.launcher

import com.bramerex.clickItem
import com.bramerex.find
import com.bramerex.enterPin
import akme.createTempImageFile
import akme.isKillingApps
import akme.setPIN
import akme.setWizardShowed
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.models.AppRepository
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.VideoRepository
import com.bramerex.ui.album.AlbumActivity
import com.bramerex.ui.commons.widgets.LauncherWorkspace
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.launcher.dialog.SelectMonsterDialog
import com.bramerex.ui.paint.PaintListActivity
import com.bramerex.ui.preferences.PreferencesActivity
import com.bramerex.ui.video.KidsVideoActivity
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The kid zone's jobs, run from the launcher as a kid (or a parent with the PIN) would. */
@RunWith(RobolectricTestRunner::class)
class KidZoneTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun finishedWizard() {
        app.setWizardShowed()
        LauncherWorkspace.Workspaces.current = LauncherWorkspace.Workspaces.Apps
    }

    @Test
    fun iconsSwitchTheWorkspace() {
        val activity = start()
        val kid = activity.launcherModel.kidState.getValue()!!
        // The photos icon must be visible exactly when the kid's showPhotos setting is on, so the
        // check holds for either stored value.
        assertEquals(kid.showPhotos, activity.findViewById<View>(R.id.icon_photos).visibility == View.VISIBLE)

        activity.findViewById<View>(R.id.icon_photos).performClick()
        idle()

        assertEquals(LauncherWorkspace.Workspaces.Photos, LauncherWorkspace.Workspaces.current)
        // The switch is checked through translation: the photos view sits at 0 and the apps view
        // is moved to a positive offset.
        assertEquals(0f, activity.findViewById<FrameLayout>(R.id.photos_view).translationX)
        assertTrue(activity.findViewById<FrameLayout>(R.id.apps_view).translationX > 0f)
    }

    @Test
    fun installedAppStartsAndIsLogged() {
        // The high id keeps this row apart from seeded apps. The component is also registered with
        // the package manager, and checkActivities(true) makes starts of unregistered activities
        // fail, so this launch has to resolve.
        AppRepository(9101, "Game", "com.example.game", "com.example.game.Main", 1, 1).save()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.example.game", "com.example.game.Main"))
        shadowOf(app).checkActivities(true)
        val activity = start()

        clickApp(activity, "Game")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.game.Main", started.component?.className)
        // The logged event's data is the package and the class name joined by a colon.
        assertTrue(events(EventAction.LaunchAppAction).any { it.data == "com.example.game:com.example.game.Main" })
    }

    @Test
    fun paintOpensItsList() {
        val activity = start()

        // The Paint entry is found by its BrameRex app type, and its name is then read from the
        // model for clickApp.
        clickApp(activity, activity.launcherModel.applicationsState.getValue()!!
            .first { it.isBrameRexApp(com.bramerex.models.TypeApplication.KidLauncherApplications.Paint) }.name)

        assertEquals(PaintListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun failingAppIsRemovedBehindThePin() {
        // Unlike the Game test, this component is never registered, so with checkActivities on,
        // the launch fails and the test expects the removal flow to start.
        AppRepository(9201, "Broken", "com.example.broken", "com.example.broken.Main", 1, 1).save()
        shadowOf(app).checkActivities(true)
        val activity = start()

        clickApp(activity, "Broken")
        (dialog(activity, "dialog") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The order is fixed: confirming "dialog" leads to "pin_dialog", and only after the PIN
        // does "fix_dialog" appear, whose positive button removes the app.
        val pin = (dialog(activity, "pin_dialog") as AlertDialog).findViewById<View>(android.R.id.content).let { find<PinView>(it) }
        enterPin(pin)
        idle()
        (dialog(activity, "fix_dialog") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Removal must reach both the Realm table and the applications list that the launcher
        // model holds.
        assertNull(AppRepository().queryFirst { equalTo("packageName", "com.example.broken") })
        assertFalse(activity.launcherModel.applicationsState.getValue()!!.any { it.packageName == "com.example.broken" })
    }

    @Test
    fun cameraShotIsSavedOnlyWhenTaken() {
        val activity = start()
        // A real 4×4 JPEG is written at the path the activity uses for captures, so an OK result
        // has a file to import.
        val temp = activity.createTempImageFile()!!
        temp.parentFile?.mkdirs()
        temp.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val photos = ImageAlbumRepository().queryAll().size

        // A cancelled capture must leave both the album count and the temp file as they were.
        shadowOf(activity).callOnActivityResult(BrameRexActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(photos, ImageAlbumRepository().queryAll().size)
        assertTrue(temp.exists())

        // An OK result must add one album row, delete the temp file and log TakePhotoAction.
        shadowOf(activity).callOnActivityResult(BrameRexActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null)
        idle()
        assertEquals(photos + 1, ImageAlbumRepository().queryAll().size)
        assertFalse(temp.exists())
        assertTrue(events(EventAction.TakePhotoAction).isNotEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoOpensTheAlbumThere() {
        // A square photo at the icon's own size (64 dp at mdpi) is drawn as its own thumbnail.
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "kid-photo.png")
        // A solid red 64×64 image lets the loaded thumbnail be checked by its centre pixel at (32,
        // 32).
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ImageAlbumRepository(9301, photo.absolutePath, time = 9301).save()
        val activity = start()
        val position = activity.launcherModel.photosState.getValue()!!.indexOfFirst { it.file == photo.absolutePath }

        val holder = clickItem(activity.findViewById(R.id.photos_recycler), position)
        // Returns null while no bitmap is loaded or after it has been recycled, so the wait loop
        // keeps going instead of reading a dead bitmap.
        fun thumbnail() = (holder.icon.drawable as? BitmapDrawable)?.bitmap?.takeUnless { it.isRecycled }?.getPixel(32, 32)
        val end = System.currentTimeMillis() + 10_000
        // The image may load off the main thread, so the loop sleeps and drains the looper for up
        // to ten seconds until the centre pixel reads red.
        while (thumbnail() != Color.RED && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertEquals(Color.RED, thumbnail())

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AlbumActivity::class.java.name, started.component?.className)
        // The album must open at the tapped position, passed as keyInitialPosition; -1 here means
        // the extra was not set.
        assertEquals(position, started.getIntExtra("keyInitialPosition", -1))
    }

    @Test
    fun videoOpensTheKidsPlayerThere() {
        VideoRepository(9401, 0, "/sdcard/kid-video.mp4", "Kid video", 9401).save()
        val activity = start()
        val position = activity.launcherModel.videosState.getValue()!!.indexOfFirst { it.path == "/sdcard/kid-video.mp4" }

        clickItem(activity.findViewById(R.id.videos_recycler), position)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(KidsVideoActivity::class.java.name, started.component?.className)
        // As with photos, the player must start at the tapped item's position in the videos list.
        assertEquals(position, started.getIntExtra("keyInitialPosition", -1))
    }

    @Test
    fun storedPinOpensTheParentsMenu() {
        app.setPIN("1234")
        val activity = start()
        val pin = activity.findViewById<PinView>(R.id.pin_keyboard)

        // With the stored PIN set to "1234", entering the default PIN must not open the menu.
        enterPin(pin)
        idle()
        // Anything other than VISIBLE, either GONE or INVISIBLE, counts as closed.
        assertTrue(activity.findViewById<View>(R.id.pin_menu).visibility != View.VISIBLE)

        enterPin(pin, "1234")
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pin_menu).visibility)
        // The extra is read with true as its default, so only a broadcast that carries false on
        // purpose passes.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.bramerex.killing_apps" && !it.getBooleanExtra("killingAppsChangedKey", true)
        })
    }

    @Test
    fun fullAccessTurnsTheBlockerOff() {
        val activity = start()

        activity.findViewById<View>(R.id.menu_launcher_full_access).performClick()
        idle()

        assertFalse(app.isKillingApps())
        // last takes the most recent killing_apps broadcast, so one sent earlier, such as at
        // start, cannot satisfy the check. last throws if none was sent.
        assertFalse(shadowOf(app).broadcastIntents.last { it.action == "com.bramerex.killing_apps" }.getBooleanExtra("killingAppsChangedKey", true))
        assertTrue(events(EventAction.UnrestrictedAccessAction).isNotEmpty())
    }

    @Test
    fun kidsPreferencesOpenFromTheMenu() {
        val activity = start()

        activity.findViewById<View>(R.id.menu_launcher_settings).performClick()
        idle()

        assertEquals(PreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun headerMonsterOpensTheColourChoice() {
        val activity = start()

        activity.findViewById<View>(R.id.launcher_header_monster_content).performClick()
        idle()

        assertTrue(activity.supportFragmentManager.findFragmentByTag("dialog") is SelectMonsterDialog)
    }

    private fun start(): BrameRexActivity {
        val activity = Robolectric.buildActivity(BrameRexActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * idleFor moves the looper clock forward five seconds, so tasks posted with a delay run as
     * well as pending ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Events are matched on the action's id, stored in the actionType field.
     */
    private fun events(action: EventAction) = EventRepository().query { equalTo("actionType", action.id) }

    private fun clickApp(activity: BrameRexActivity, name: String) {
        // The name must match an app in the loaded list; otherwise indexOfFirst gives -1 and
        // clickItem gets that position.
        val position = activity.launcherModel.applicationsState.getValue()!!.indexOfFirst { it.name == name }
        clickItem(activity.findViewById(R.id.apps_recycler), position)
    }

    private fun dialog(activity: BrameRexActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.also { assertNotNull(it) }
}
