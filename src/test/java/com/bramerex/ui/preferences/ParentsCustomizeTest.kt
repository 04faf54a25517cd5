/*
 * Exercises the summary tabs and the Customize tab of the parents' area under Robolectric. Each
 * screen gets real input from seeded app and screen events, shadow package-manager entries,
 * registered content URIs or fed-back activity results. Usage tests write apps with seedApp and
 * remove them with cleanUp, whose event id ranges are tied together. Customize tests reach the tab
 * through customize, which starts a fresh activity via start and selects the tab. Tests that
 * change the stored kid restore the changed fields in finally blocks, and dialogs are reached
 * through the shared dialog, row, find, texts and clickMenu helpers.
 */
package com.bramerex.ui.preferences

import com.bramerex.clickMenu
import com.bramerex.texts
import com.bramerex.row
import com.bramerex.find
import com.bramerex.dialog
import akme.cleanReloadsUi
import akme.formatSeconds
import akme.getExternalVideoApp
import akme.getKidAvatar
import akme.getReloadsUi
import akme.getThemeColor
import akme.isCollapsingTopMenu
import akme.isGooglePlayAllowed
import akme.isZoomEnabledOnPaintApp
import akme.setExternalVideoApp
import akme.setWizardShowed
import akme.useExternalVideos
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.models.AppRepository
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.KidSex
import com.bramerex.models.ReloadUi
import com.bramerex.models.VideoRepository
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.HourView
import com.bramerex.ui.launcher.BrameRexActivity
import com.bramerex.ui.preferences.dialogs.EditTextDialog
import com.bramerex.ui.preferences.dialogs.GalleryDialogFragment
import com.bramerex.ui.preferences.dialogs.KidInfoDialogFragment
import com.bramerex.ui.preferences.dialogs.OnlineVideosDialog
import com.bramerex.ui.preferences.dialogs.UsageStatDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosAppsDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosDialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Calendar

/** The parents' area summaries and Customize tab, used as a parent would. */
@RunWith(RobolectricTestRunner::class)
class ParentsCustomizeTest {

    /**
     * Declared as a getter, so each use returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun monthlySummaryShowsThisMonthsTotalPodiumAndList() {
        // Four apps used this month for 5, 4, 3 and 2 hours; in the past unless the month began today.
        val start = Calendar.getInstance().apply {
            // On the first of the month the sessions start one minute from now; on any other day
            // they start at 00:01 on the first.
            if (get(Calendar.DAY_OF_MONTH) == 1) add(Calendar.MINUTE, 1)
            else { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1) }
        }.timeInMillis
        val hour = 3_600_000L
        var at = start
        // App i is used for (6 − i) hours, giving 5, 4, 3 and 2 hours, one after another with a
        // one-minute gap. App 1 runs from start to start + 5 h, app 2 starts at start + 5 h 1 min,
        // and so on, spanning 14 h 3 min in all.
        val ids = (1..4).map { i ->
            val used = (6 - i) * hour
            seedApp(9900L + i, "Month app $i", listOf(at to at + used)).also { at += used + 60_000L }
        }
        try {
            val activity = start()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_monthly
            idle()

            // The header hour is the month's total: 5 + 4 + 3 + 2 = 14 hours.
            assertEquals("14", activity.findViewById<HourView>(R.id.summary_month_header_hour)
                .findViewById<TextView>(R.id.summary_stats_day_hour).text.toString())
            val podium = listOf(R.id.summary_month_header_podium_first, R.id.summary_month_header_podium_second, R.id.summary_month_header_podium_third)
                .map { activity.findViewById<View>(it).findViewById<TextView>(R.id.podium_icon_data).text.toString() }
            // The podium holds the three largest totals in order (5, 4 and 3 hours), each
            // converted to seconds and formatted by formatSeconds.
            assertEquals(listOf(5, 4, 3).map { (it * 3600).formatSeconds() }, podium)
            val list = activity.findViewById<RecyclerView>(R.id.summary_month_recycler)
            // The list's first visible row is expected to read "02", the hour figure of the
            // two-hour app.
            assertEquals("02", list.getChildAt(0).findViewById<TextView>(R.id.summary_stats_day_hour).text.toString())
        } finally {
            // Cleanup runs whatever the outcome, removing the four apps and their event ranges.
            cleanUp(ids)
        }
    }

    @Test
    fun dailySummaryOpensTheDayDetailWithTheKidsAppsAndTimeline() {
        // The sessions are placed yesterday from 18:00, so both fall within one past day.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0) }
        val at = yesterday.timeInMillis
        // There are two sessions, 18:00 to 19:30 and 20:00 to 20:30. 5,400,000 ms is 1.5 h, and
        // the second session runs from 2 h to 2.5 h after the start, so the total is 1.5 h + 0.5 h
        // = 2 h.
        val ids = listOf(seedApp(9910L, "Day app", listOf(at to at + 5_400_000L, at + 7_200_000L to at + 9_000_000L)))
        try {
            val activity = start()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_summary
            idle()
            val days = activity.findViewById<RecyclerView>(R.id.summary_recycler)
            (0 until days.childCount).map { days.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.summary_stats_day_month).text == yesterday[Calendar.DAY_OF_MONTH].toString() }
                .performClick()
            idle()

            val detail = dialog<UsageStatDialogFragment>(activity).dialog!!
            val recycler = detail.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler)
            val appRow = row(recycler, "Day app")
            // The app's row shows the summed 2 hours and counts one opening per launch event, two
            // here.
            assertEquals((2 * 3600).formatSeconds(), appRow.findViewById<TextView>(R.id.app_summary_stat_time).text.toString())
            assertEquals("Opened 2 times", appRow.findViewById<TextView>(R.id.app_summary_opened).text.toString())

            // The second tab switches the same recycler to a timeline, where each session is a
            // separate row naming the app.
            detail.findViewById<TabLayout>(R.id.usage_stat_dialog_tabs).getTabAt(1)!!.select()
            idle()
            val timeline = (0 until recycler.childCount).map { texts(recycler.getChildAt(it)).joinToString(" ") }
            assertEquals(2, timeline.count { it.contains("Day app") })
        } finally {
            cleanUp(ids)
        }
    }

    @Test
    fun avatarIsPickedCroppedSquareStoredAndDeleted() {
        // Camera and storage permissions are granted up front, so the avatar action can go
        // straight to picking an image.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The picked image is 8 × 6, not square, while the crop request checked below asks for
        // 1:1.
        val picked = File(app.cacheDir, "picked7.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = customize()
        // nextStartedActivityForResult removes each entry it returns. This loop empties anything
        // started earlier, so the next read is the avatar chooser.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        activity.findViewById<View>(R.id.kid_image_info_configure_action).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Answers the chooser with the picked file's URI, which makes the activity start the
        // cropper.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()

        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        // Both aspect-ratio extras of the crop intent must be 1; a missing extra would read as 0.
        assertEquals(listOf(1, 1), listOf("CROP_IMAGE_EXTRA_ASPECT_RATIO_X", "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y").map { crop.getIntExtra(it, 0) })
        // The cropper is actually created from that intent, so that its own result code and result
        // intent can be fed back to the parents' screen.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).create().get())
        shadowOf(activity).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        idle()

        val stored = activity.getKidAvatar()!!
        // The avatar is stored as a new file rather than the picked one, and it is shown on the
        // Customize tab.
        assertTrue(File(stored).exists() && stored != picked.path)
        assertTrue(activity.findViewById<View>(R.id.kid_image_avatar).isShown)

        // Deleting clears the stored avatar path and hides the avatar view.
        activity.findViewById<View>(R.id.kid_image_info_delete_action).performClick()
        assertEquals(null, activity.getKidAvatar())
        assertFalse(activity.findViewById<View>(R.id.kid_image_avatar).isShown)
    }

    @Test
    fun customizeCheckboxesAreStoredWithTheirBroadcastOrReload() {
        val repository = RepositoryService()
        val kid = repository.getKidOrCreate().unsafeRunSync()
        val activity = customize()
        // Pending reload requests are cleared first, so the lists read later hold only what these
        // toggles asked for.
        activity.cleanReloadsUi()
        // Clicks a checkbox and lets the looper settle.
        fun toggle(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
        // Reads the boolean extra of the latest broadcast with the given action; a missing extra
        // reads as false, and no such broadcast throws.
        fun broadcast(action: String, key: String) = shadowOf(app).broadcastIntents.last { it.action == action }.getBooleanExtra(key, false)

        val zoom = activity.isZoomEnabledOnPaintApp()
        toggle(R.id.screen_paint_zoom_enabled)
        assertEquals(!zoom, activity.isZoomEnabledOnPaintApp())

        val collapse = activity.isCollapsingTopMenu()
        toggle(R.id.collapse_top_menu_enabled)
        assertEquals(!collapse, activity.isCollapsingTopMenu())
        // The collapse and Play settings are also sent out as broadcasts carrying the new value.
        assertEquals(!collapse, broadcast("com.bramerex.collapse_top_menu", "collapseTopMenuChangedKey"))

        val play = activity.isGooglePlayAllowed()
        toggle(R.id.google_play_allowed)
        assertEquals(!play, activity.isGooglePlayAllowed())
        assertEquals(!play, broadcast("com.bramerex.google_play_allowed", "googlePlayAllowedChangedKey"))

        // External videos need a chosen player first.
        toggle(R.id.external_videos)
        // Without a chosen player the toggle stays off and a toast asks for an app. Once a player
        // package is stored, the same toggle turns on.
        assertFalse(activity.useExternalVideos())
        assertEquals(activity.getString(R.string.preferences_select_external_app), ShadowToast.getTextOfLatestToast())
        activity.setExternalVideoApp("org.player7")
        toggle(R.id.external_videos)
        assertTrue(activity.useExternalVideos())

        try {
            toggle(R.id.screen_photos)
            // The photos switch changes the stored kid and asks for both screen and app reloads,
            // while the videos switch asks for a screen reload only.
            assertEquals(!kid.showPhotos, repository.getKid().unsafeRunSync()!!.showPhotos)
            assertEquals(setOf(ReloadUi.ScreensReloadUi, ReloadUi.AppsReloadUi), activity.getReloadsUi().toSet())
            activity.cleanReloadsUi()
            toggle(R.id.screen_videos)
            assertEquals(!kid.showVideos, repository.getKid().unsafeRunSync()!!.showVideos)
            assertEquals(listOf(ReloadUi.ScreensReloadUi), activity.getReloadsUi())
        } finally {
            // Puts back the kid's original photo and video flags.
            repository.saveKid(repository.getKid().unsafeRunSync()!!.copy(showPhotos = kid.showPhotos, showVideos = kid.showVideos)).unsafeRunSync()
        }
    }

    @Test
    fun kidInfoSavesNameColourAndSexAndTheLauncherThemeFollows() {
        app.setWizardShowed()
        val repository = RepositoryService()
        val before = repository.getKidOrCreate().unsafeRunSync()
        // A launcher activity is set up and paused here, so it can be resumed after the change and
        // checked against the new kid colour.
        val launcher = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
        idle()
        launcher.pause()
        // Picks a different colour among six by stepping one index and wrapping: 5 becomes 0 and 2
        // becomes 3. The sex is flipped in the same way.
        val color = (before.color + 1) % 6
        val sex = if (before.sex == KidSex.Girl) KidSex.Boy else KidSex.Girl
        try {
            val activity = customize()
            activity.findViewById<View>(R.id.kid_info_card).performClick()
            idle()
            val dialog = dialog<KidInfoDialogFragment>(activity).dialog!!
            val monsters = listOf(R.id.kid_dialog_monster_0_content, R.id.kid_dialog_monster_1_content, R.id.kid_dialog_monster_2_content,
                R.id.kid_dialog_monster_3_content, R.id.kid_dialog_monster_4_content, R.id.kid_dialog_monster_5_content)
            // The colour index selects one of the six monster views, so the list must stay in
            // index order.
            dialog.findViewById<View>(monsters[color]).performClick()
            dialog.findViewById<View>(if (sex == KidSex.Girl) R.id.kid_dialog_girl_content else R.id.kid_dialog_boy_content).performClick()
            dialog.findViewById<EditText>(R.id.kid_dialog_name_text).setText("Lola 7")
            // Back closes the kid dialog, which is the point at which the name, colour and sex are
            // saved.
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            idle()

            val kid = repository.getKid().unsafeRunSync()!!
            assertEquals(Triple("Lola 7", color, sex), Triple(kid.name, kid.color, kid.sex))
            assertEquals("Lola 7", activity.findViewById<TextView>(R.id.kid_name).text.toString())
            // The saved kid changes the name shown in the area and queues a theme reload.
            assertTrue(activity.getReloadsUi().contains(ReloadUi.ThemeReloadUi))

            launcher.resume()
            idle()
            val bottom = launcher.get().findViewById<View>(R.id.launcher_bottom_content).background as ColorDrawable
            // Once resumed, the launcher's bottom bar is painted with the theme colour computed
            // for the saved kid.
            assertEquals(launcher.get().resources.getThemeColor(kid), bottom.color)
        } finally {
            // Restores the name, colour and sex captured before the test.
            repository.saveKid(repository.getKid().unsafeRunSync()!!.copy(name = before.name, color = before.color, sex = before.sex)).unsafeRunSync()
        }
    }

    @Test
    fun kidInfoClosedAfterTheAppCameBackStillRenamesTheKidOnScreen() {
        val repository = RepositoryService()
        val before = repository.getKidOrCreate().unsafeRunSync()
        val controller = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_customize
        idle()
        try {
            activity.findViewById<View>(R.id.kid_info_card).performClick()
            idle()
            // The kid dialog stays open while the activity pauses, saves state, stops, restarts
            // and resumes, as when the app is left and brought back. The rename must still reach
            // the kid name view afterwards.
            controller.pause().saveInstanceState(Bundle()).stop().restart().resume()
            idle()
            val dialog = dialog<KidInfoDialogFragment>(activity).dialog!!
            dialog.findViewById<EditText>(R.id.kid_dialog_name_text).setText("Lola 8")
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            idle()
            assertEquals("Lola 8", activity.findViewById<TextView>(R.id.kid_name).text.toString())
        } finally {
            repository.saveKid(repository.getKid().unsafeRunSync()!!.copy(name = before.name)).unsafeRunSync()
        }
    }

    @Test
    fun photosAreAddedFromDocumentsAndDeleted() {
        // Clears the photo album so single() below sees only this photo.
        ImageAlbumRepository().delete { }
        val uri = Uri.parse("content://org.docs7/photo1")
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A small JPEG is served for the content URI through the shadow content resolver, so the
        // app can read it as a picked document.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        val activity = customize()
        activity.findViewById<View>(R.id.manage_photos).performClick()
        idle()
        val gallery = dialog<GalleryDialogFragment>(activity).dialog!!
        // Empties the queue of started activities, so the next one read is the photo picker.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        gallery.findViewById<View>(R.id.gallery_dialog_add).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker is a chooser wrapping an open-document intent.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        idle()

        val saved = ImageAlbumRepository().queryAll().single()
        // The photo is copied into a stored file with content, and a photos reload is queued.
        assertTrue(File(saved.path).length() > 0)
        assertTrue(activity.getReloadsUi().contains(ReloadUi.PhotosReloadUi))
        val recycler = gallery.findViewById<RecyclerView>(R.id.gallery_dialog_recycler)
        assertEquals(1, recycler.childCount)

        // Tapping the photo opens its menu. Delete removes both the row and the file, and the
        // empty-gallery message shows again.
        recycler.getChildAt(0).performClick()
        clickMenu(R.id.gallery_menu_delete)
        assertTrue(ImageAlbumRepository().queryAll().isEmpty())
        assertFalse(File(saved.path).exists())
        assertTrue(gallery.findViewById<View>(R.id.gallery_dialog_message).isShown)
    }

    @Test
    fun videosAreAddedLocalAndOnlineRenamedAndDeleted() {
        VideoRepository().delete { }
        val activity = customize()
        activity.findViewById<View>(R.id.manage_videos).performClick()
        idle()
        val videos = dialog<VideosDialogFragment>(activity).dialog!!
        val recycler = videos.findViewById<RecyclerView>(R.id.videos_dialog_recycler)
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        videos.findViewById<View>(R.id.videos_dialog_add).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser's inner intent asks only for video types.
        assertEquals("video/*", picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val local = Uri.parse("content://org.docs7/video1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(local).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        idle()
        // A local video is stored by the text of its content URI.
        assertEquals(listOf(local.toString()), VideoRepository().queryAll().map { it.path })

        videos.findViewById<View>(R.id.videos_dialog_add_online).performClick()
        idle()
        (dialog<OnlineVideosDialog>(activity).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val online = "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v"
        assertEquals(setOf(local.toString(), online), VideoRepository().queryAll().map { it.path }.toSet())
        assertEquals(2, recycler.childCount)

        // The local video has no name yet, so its row shows the no-name label and is picked by
        // that label.
        row(recycler, activity.getString(R.string.preferences_no_name)).findViewById<View>(R.id.video_options).performClick()
        clickMenu(R.id.video_menu_change_name)
        val name = dialog<EditTextDialog>(activity).dialog as AlertDialog
        find<EditText>(name.window!!.decorView).setText("Birthday 7")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The new name is stored on the local video's row only.
        assertEquals("Birthday 7", VideoRepository().queryAll().single { it.path == local.toString() }.name)

        row(recycler, "Birthday 7").findViewById<View>(R.id.video_options).performClick()
        // Deleting the renamed video leaves only the online one and queues a videos reload.
        clickMenu(R.id.video_menu_delete)
        assertEquals(listOf(online), VideoRepository().queryAll().map { it.path })
        assertEquals(1, recycler.childCount)
        assertTrue(activity.getReloadsUi().contains(ReloadUi.VideosReloadUi))
    }

    @Test
    fun externalVideoAppIsChosenStoredAndBroadcast() {
        // Registers an activity that handles viewing video types, so the apps dialog lists it as
        // "Player 7".
        val player = ComponentName("org.player7", "org.player7.Play")
        shadowOf(app.packageManager).addActivityIfNotPresent(player).nonLocalizedLabel = "Player 7"
        shadowOf(app.packageManager).addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("video/*") })
        val activity = customize()
        activity.findViewById<View>(R.id.external_app).performClick()
        idle()
        val apps = dialog<VideosAppsDialogFragment>(activity)
        row(apps.dialog!!.findViewById(R.id.videos_apps_dialog_recycler), "Player 7").performClick()
        idle()

        assertEquals("org.player7", activity.getExternalVideoApp())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.bramerex.video_app" })
        // Choosing a player stores its package, broadcasts the change and closes the dialog.
        assertFalse(apps.isAdded)
    }

    /** An app of kid 1 and its sessions (launch, then screen off); returns the app's id. */
    private fun seedApp(id: Long, name: String, sessions: List<Pair<Long, Long>>): Long {
        // Session i gets event ids id × 100 + 2i for the launch and id × 100 + 2i + 1 for the
        // screen-off; for app 9901, session 0 uses 990100 and 990101. cleanUp deletes ids from id
        // × 100 to id × 100 + 99, so up to 50 sessions per app are covered.
        val pkg = "org.summary$id"
        AppRepository(id, name, pkg, "$pkg.Main", 1, 1).save()
        sessions.forEachIndexed { i, (on, off) ->
            EventRepository(id * 100 + 2 * i, 1, EventAction.LaunchAppAction.id, "$pkg:$pkg.Main", on).save()
            EventRepository(id * 100 + 2 * i + 1, 1, EventAction.TurnOffScreenAction.id, "", off).save()
        }
        return id
    }

    /**
     * Deletes each app and the hundred event ids that seedApp reserves for it.
     */
    private fun cleanUp(ids: List<Long>) = ids.forEach { id ->
        AppRepository().delete { equalTo("id", id) }
        EventRepository().delete { between("id", id * 100, id * 100 + 99) }
    }

    /**
     * Starts the area, selects the Customize tab and lets the looper settle before returning.
     */
    private fun customize(): PreferencesActivity {
        val activity = start()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_customize
        idle()
        return activity
    }

    private fun start(): PreferencesActivity {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Advances the main looper by two seconds, running every due task so dialogs, results and
     * posted updates settle between steps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}
