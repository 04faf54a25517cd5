/*
 * Robolectric tests that drive WizardActivity forward by clicking its views, then check the
 * screen, the rows stored in the repositories (read and cleared through krealmextensions queryAll
 * and delete) and the values read back through the akme extension functions. Each test builds a
 * fresh activity with start(), and every click or key press is followed by idle(), so posted work
 * finishes before anything is asserted. toStep walks the wizard with the name Anna and one ticked
 * app, and later tests compare messages that embed that name. Some tests clear or count
 * repositories only after the walk, because earlier steps already store data.
 */
package com.bramerex.ui.wizard

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bramerex.R
import akme.getPIN
import akme.getWizardInlineShowed
import akme.getWizardShowed
import akme.WizardInlineState
import android.widget.Button
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.models.AppRepository
import com.bramerex.models.KidRepository
import com.bramerex.models.PlayLimits
import com.bramerex.services.RepositoryService
import com.bramerex.ui.preferences.dialogs.LimitDialogFragment
import com.bramerex.models.VideoRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.ui.commons.widgets.WizardSelectedItemrView
import com.bramerex.ui.preferences.dialogs.PermissionsDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.bramerex.ui.commons.widgets.PinView
import com.vicpin.krealmextensions.delete
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.vicpin.krealmextensions.queryAll
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WizardStepsTest {

    @Test
    fun eachStepShowsItsMessageAndColours() {
        val activity = start()
        click(activity, R.id.wizard_content_welcome_button)

        assertEquals("What is your kid's name?", activity.findViewById<TextView>(R.id.wizard_message_text).text.toString())
        // The header background is cast to ColorDrawable, so any other kind of background fails
        // the test with a ClassCastException rather than a mismatch.
        assertEquals(color(activity, R.color.colorTheme0), (activity.findViewById<View>(R.id.wizard_header).background as ColorDrawable).color)
        // A null backgroundTintList makes the safe call yield null, so the assertion fails instead
        // of throwing.
        assertEquals(color(activity, R.color.colorDarkTheme0), activity.findViewById<View>(R.id.wizard_content_next_button).backgroundTintList?.defaultColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_1).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wizard_content_welcome).visibility)
    }

    @Test
    fun stepOneSavesSexAtOnceAndTheNameOnLeaving() {
        val activity = start()
        click(activity, R.id.wizard_content_welcome_button)
        // Tapping the girl tile writes sex 2 on kid 1 at once, before any Next.
        click(activity, R.id.wizard_content_step_1_girl_content)
        assertEquals(2, KidRepository().queryAll().first { it.id == 1L }.sex)

        // Next with the name field still empty keeps step 1 visible, so the wizard does not
        // advance without a name.
        click(activity, R.id.wizard_content_next_button)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_1).visibility)

        activity.findViewById<EditText>(R.id.wizard_content_step_1_name_text).setText("Anna")
        click(activity, R.id.wizard_content_next_button)
        // The name reaches the repository only when Next leaves step 1, and the step 2 message
        // then embeds it.
        assertEquals("Anna", KidRepository().queryAll().first { it.id == 1L }.name)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_2).visibility)
        assertEquals("Which apps can Anna use?", activity.findViewById<TextView>(R.id.wizard_message_text).text.toString())
    }

    @Test
    fun stepTwoTickingSavesUntickingDeletesAndOneAppIsNeeded() {
        // Removes the stored apps so the counts below start from zero.
        AppRepository().delete { }
        val activity = toStep(2)
        val apps = activity.findViewById<RecyclerView>(R.id.wizard_content_step_2)
        // With no app ticked, Next leaves the app list visible: at least one app is needed to move
        // on.
        click(activity, R.id.wizard_content_next_button)
        assertEquals(View.VISIBLE, apps.visibility)

        // The first row toggles on each click: the first click saves one app, the second deletes
        // it, and the third ticks it again so Next can reach step 3; the !! fails if row 0 has not
        // been laid out.
        apps.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(1, AppRepository().queryAll().size)
        apps.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(0, AppRepository().queryAll().size)
        apps.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        click(activity, R.id.wizard_content_next_button)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_3).visibility)
    }

    @Test
    fun stepThreeShowsTheLimitsAndOpensTheirDialog() {
        // unsafeRunSync finishes the save before start(), so step 3 reads the stored limits; 60
        // and 0 are expected to show as hour_1 and no_limit.
        RepositoryService().saveKidAllWeekTimes(PlayLimits(60, 0)).unsafeRunSync()
        val activity = toStep(3)
        assertEquals(activity.getString(R.string.hour_1), activity.findViewById<TextView>(R.id.wizard_content_step_3_play_time).text.toString())
        assertEquals(activity.getString(R.string.no_limit), activity.findViewById<TextView>(R.id.wizard_content_step_3_bed_time).text.toString())

        click(activity, R.id.wizard_content_step_3_configure)
        // Only the presence of a LimitDialogFragment is checked, not its content.
        assertTrue(activity.supportFragmentManager.fragments.any { it is LimitDialogFragment })
    }

    @Test
    fun stepFourShowsPermissionsAndTheFirstNextAsksForThem() {
        val activity = toStep(4)
        // A fresh Robolectric app has no runtime permission granted, so storage reads Not allowed.
        assertEquals("Not allowed", activity.findViewById<TextView>(R.id.wizard_content_step_4_stored).text.toString())

        // The first Next on step 4 asks for permissions and stays on the step; only the second
        // moves to step 5.
        click(activity, R.id.wizard_content_next_button)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_4).visibility)
        click(activity, R.id.wizard_content_next_button)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_step_5).visibility)
    }

    @Test
    fun permissionsDialogShowsTheLabelsStartsTheRequestsAndStepFourReloads() {
        // Overlay drawing is allowed through ShadowSettings before the activity starts, so overlay
        // is the only label expected to read Allowed.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = toStep(4)
        assertEquals("Not allowed", activity.findViewById<TextView>(R.id.wizard_content_step_4_camera).text.toString())
        click(activity, R.id.wizard_content_step_4_configure)
        // first throws if no PermissionsDialogFragment was added, and dialog!! requires its dialog
        // to exist already.
        val dialog = (activity.supportFragmentManager.fragments.first { it is PermissionsDialogFragment } as PermissionsDialogFragment).dialog!!
        // Reads from the dialog's own views, not from the activity's.
        fun label(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Allowed", "Not allowed", "Not allowed"),
            listOf(label(R.id.permissions_dialog_overlay), label(R.id.permissions_dialog_stored), label(R.id.permissions_dialog_camera)))
        // The usage-access label only has to be non-empty; its exact text is not fixed here.
        assertTrue(label(R.id.permissions_dialog_usage_apps).isNotEmpty())

        // Usage access and overlay open settings screens for result; nextStartedActivityForResult
        // hands them out one at a time, in the order they started.
        dialog.findViewById<View>(R.id.permissions_dialog_usage_apps_configure).performClick(); idle()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        dialog.findViewById<View>(R.id.permissions_dialog_overlay_configure).performClick(); idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Storage and camera go through runtime permission requests, and lastRequestedPermission
        // holds only the most recent one.
        dialog.findViewById<View>(R.id.permissions_dialog_stored_configure).performClick(); idle()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        dialog.findViewById<View>(R.id.permissions_dialog_camera_configure).performClick(); idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // Robolectric shows no system prompt, so the test grants CAMERA on the shadow application
        // and delivers the result itself with the request's own code and permissions.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        assertEquals("Allowed", label(R.id.permissions_dialog_camera))

        // The try button broadcasts the com.bramerex.warning_10_minutes action with
        // warning_message_example under messageWarningKey; last picks the newest such broadcast.
        dialog.findViewById<View>(R.id.permissions_dialog_overlay_try).performClick(); idle()
        assertEquals(activity.getString(R.string.warning_message_example), shadowOf(activity.application).broadcastIntents
            .last { it.action == "com.bramerex.warning_10_minutes" }.getStringExtra("messageWarningKey"))

        // Back closes the dialog, after which step 4 on the activity shows the camera as Allowed,
        // so the step reloads its labels.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle()
        assertEquals("Allowed", activity.findViewById<TextView>(R.id.wizard_content_step_4_camera).text.toString())
    }

    @Test
    fun stepFiveStoresANewPinAndRefusesAShortOne() {
        val activity = toStep(5)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_bottom_content).visibility)
        val pin = activity.findViewById<PinView>(R.id.wizard_pin_keyboard)
        // The PIN keyboard sits in a bottom sheet, expanded here directly through
        // BottomSheetBehavior instead of by dragging.
        BottomSheetBehavior.from(activity.findViewById<View>(R.id.wizard_bottom_content)).state = BottomSheetBehavior.STATE_EXPANDED
        idle()
        assertEquals(View.VISIBLE, pin.visibility)
        val before = activity.getPIN()
        // A two-digit entry 1, 2 followed by OK is refused and the stored PIN stays as before.
        listOf("1", "2", "OK").forEach { key(pin, it) }
        assertEquals(before, activity.getPIN())

        // Four digits 4, 7, 1, 1 then OK are accepted: 4711 is stored and shown on step 5, and
        // after idling the keyboard is INVISIBLE while the title is visible.
        listOf("4", "7", "1", "1", "OK").forEach { key(pin, it) }
        assertEquals("4711", activity.getPIN())
        assertEquals("4711", activity.findViewById<TextView>(R.id.wizard_content_step_5_pin).text.toString())
        idle()
        assertEquals(View.INVISIBLE, pin.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_pin_title).visibility)
    }

    @Test
    fun stepSixSampleVideoTileSavesTheVideo() {
        val activity = toStep(6)
        // Cleared after the walk, so the one path compared below can only come from the tile
        // click.
        VideoRepository().delete { }
        click(activity, R.id.wizard_content_step_6_big_buck)

        assertEquals(listOf("http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v"), VideoRepository().queryAll().map { it.path })
        assertEquals("1 video added", activity.findViewById<TextView>(R.id.wizard_content_step_6_videos_counter).text.toString())
    }

    @Test
    fun stepSixDevicePhotoTappedIsSavedToTheAlbum() {
        // A 4×4 JPEG in the cache dir gives every row of DevicePhotos a real file path to decode.
        File(RuntimeEnvironment.getApplication().cacheDir, "device.jpg").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Registered under the MediaStore authority before the activity starts, so the wizard's
        // media queries reach this provider.
        Robolectric.setupContentProvider(DevicePhotos::class.java, MediaStore.AUTHORITY)
        val activity = toStep(6)
        // Counted after the walk, since album rows may already exist, so the checks below are
        // relative.
        val photos = ImageAlbumRepository().queryAll().size
        val row = activity.findViewById<ViewGroup>(R.id.wizard_content_step_6_photos_content)
        // The provider offers five photos, yet the row is expected to hold three tiles.
        assertEquals(3, row.childCount)
        val photo = row.getChildAt(0) as WizardSelectedItemrView

        // The first tap saves one album entry and checks the tile.
        photo.performClick(); idle()
        assertEquals(photos + 1, ImageAlbumRepository().queryAll().size)
        assertTrue(photo.isChecked())

        // A second tap leaves the album count unchanged and shows wizard_remove_photos_message
        // instead.
        photo.performClick(); idle()
        assertEquals(photos + 1, ImageAlbumRepository().queryAll().size)
        assertEquals(activity.getString(R.string.wizard_remove_photos_message), ShadowToast.getTextOfLatestToast())
    }

    /** The device's photo store (MediaStore) with five camera photos. */
    class DevicePhotos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores uri, selection, args and sort. The cursor takes the caller's projection
         * (projection!! fails when it is null) and gets five rows of five values placed by
         * position: the id twice, the JPEG path, Camera and image/jpeg. MatrixCursor throws unless
         * the projection has exactly five columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection!!).apply { (1L..5L).forEach { addRow(arrayOf(it, File(context!!.cacheDir, "device.jpg").absolutePath, "Camera", it, "image/jpeg")) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Only queries matter here: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun stepSevenGreetsTheKidAndTheButtonGoesBackToTheLauncher() {
        val activity = toStep(6)
        // One Next after toStep(6) reaches the final screen, whose greeting uses the name Anna set
        // during the walk.
        click(activity, R.id.wizard_content_next_button)
        assertEquals("Everything is ready. Enjoy it, Anna!", activity.findViewById<TextView>(R.id.wizard_header_enjoy_it_message).text.toString())
        // The wizard-shown flag is already set here, yet the activity keeps running until the
        // launcher button is used.
        assertTrue(activity.getWizardShowed())
        assertFalse(activity.isFinishing)

        // The launcher button sets the inline state to NoShowedWizardInlineState and finishes the
        // activity.
        click(activity, R.id.wizard_content_goto_launcher_button)
        assertEquals(WizardInlineState.NoShowedWizardInlineState, activity.getWizardInlineShowed())
        assertTrue(activity.isFinishing)
    }

    /** Walks the wizard as a new user does: a name, one app, past the permissions. */
    private fun toStep(step: Int): WizardActivity {
        // Every stage is guarded by step >=, so toStep(n) runs all stages below n in turn;
        // toStep(1) only leaves the welcome screen.
        val activity = start()
        click(activity, R.id.wizard_content_welcome_button)
        if (step >= 2) {
            activity.findViewById<EditText>(R.id.wizard_content_step_1_name_text).setText("Anna")
            click(activity, R.id.wizard_content_next_button)
        }
        if (step >= 3) {
            val apps = activity.findViewById<RecyclerView>(R.id.wizard_content_step_2)
            // Ticks the first app only when none is selected, because a click on an already ticked
            // row would untick it.
            if ((apps.adapter as com.bramerex.ui.preferences.adapters.AppsAdapter).selected.isEmpty()) {
                apps.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
            }
            click(activity, R.id.wizard_content_next_button)
        }
        if (step >= 4) click(activity, R.id.wizard_content_next_button)
        if (step >= 5) {
            // The first Next on step 4 asks for permissions; a second is sent only while step 4
            // still shows, so the walk works either way.
            click(activity, R.id.wizard_content_next_button)
            if (activity.findViewById<View>(R.id.wizard_content_step_4).visibility == View.VISIBLE) {
                click(activity, R.id.wizard_content_next_button)
            }
        }
        if (step >= 6) click(activity, R.id.wizard_content_next_button)
        return activity
    }

    /**
     * Depth-first walk of the view tree that clicks every Button whose text equals label, all of
     * them if several match; idle runs after each visited view, not just after clicks.
     */
    private fun key(view: View, label: String) {
        if (view is Button && view.text == label) view.performClick()
        if (view is ViewGroup) (0 until view.childCount).forEach { key(view.getChildAt(it), label) }
        idle()
    }

    private fun start(): WizardActivity {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is idled.
        val activity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun click(activity: WizardActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Advances virtual time by five seconds and runs the tasks due in that window; anything posted
     * with a longer delay stays queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    private fun color(activity: WizardActivity, id: Int) = ContextCompat.getColor(activity, id)
}
