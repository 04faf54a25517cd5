/*
 * Drives the kid-facing activities (paint, new template, photo editor, colour by number, album
 * viewer, video player and camera) and the parents' template dialog through real clicks and touch
 * events under Robolectric, then checks Realm repository rows, files on disk, started intents and
 * shown dialogs. Most tests record the ids already stored before acting and afterwards keep only
 * the new rows, so data left by other tests does not change the expected counts. Private helpers
 * at the end find dialog fragments by tag, press their buttons, type the PIN and click recycler
 * rows. Every user action is followed by idle(), so that posted work and fragment transactions
 * finish before anything is asserted.
 */
package com.bramerex.ui.paint

import com.bramerex.texts
import com.bramerex.all
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bramerex.models.PhotoAlbum
import com.bramerex.ui.album.AlbumActivity
import com.bramerex.ui.camera.KidsCameraActivity
import com.wonderkiln.camerakit.CameraView
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video
import com.bramerex.ui.video.KidsVideoActivity
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import com.bramerex.R
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.TemplatePaintRepository
import com.bramerex.models.TemplatePaintType
import com.byox.drawview.views.DrawView
import com.bramerex.ui.photoeditor.KidsPhotoEditorActivity
import com.bramerex.ui.photoeditor.KidsPhotoEditorListActivity
import com.bramerex.models.ColorByNumberRepository
import com.bramerex.models.PixelSelection
import com.bramerex.services.JsonService
import com.bramerex.ui.colorbynumber.ColorByNumberGameActivity
import com.bramerex.ui.colorbynumber.ColorByNumberListActivity
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import akme.setExternalVideoApp
import akme.toPx
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.view.MenuItem
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bramerex.ui.commons.widgets.ColorView
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.commons.widgets.PixelGameView
import com.bramerex.ui.commons.widgets.PixelView
import com.bramerex.ui.commons.widgets.SelectColorsView
import com.bramerex.ui.paint.dialogs.BrushDialogFragment
import com.bramerex.ui.paint.dialogs.ColorDialogFragment
import com.bramerex.ui.paint.dialogs.OpacityDialogFragment
import com.bramerex.ui.paint.dialogs.ToolDialogFragment
import com.bramerex.ui.photoeditor.dialogs.EmojiBSFragment
import com.bramerex.ui.photoeditor.dialogs.PropertiesBSFragment
import com.bramerex.ui.photoeditor.dialogs.StickerBSFragment
import com.bramerex.ui.photoeditor.dialogs.TextEditorDialogFragment
import com.bramerex.ui.photoeditor.tools.ToolType
import com.bramerex.ui.preferences.PreferencesActivity
import com.bramerex.ui.preferences.dialogs.TemplatePaintDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosAppsDialogFragment
import com.byox.drawview.enums.DrawingMode
import com.byox.drawview.enums.DrawingTool
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vicpin.krealmextensions.delete
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Each test builds its own activity with setup(), which runs it through create, start,
 * post-create, resume and first layout. The tests share the repositories, so tests that add rows
 * either compare against a snapshot taken before acting or delete the rows in a finally block.
 */
@RunWith(RobolectricTestRunner::class)
class KidAppsTest {

    /**
     * Runs the tasks queued on the paused main looper and advances its clock by two seconds, so
     * handlers posted with a delay of up to two seconds also run. Work posted with a longer delay
     * stays pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Makes one stroke. It goes down at (10,10), moves to (60,80) 10 ms later and lifts at 20 ms,
     * and all three events share the same down time t. The canUndo check confirms that DrawView
     * recorded the stroke, so callers can count on one history entry.
     */
    private fun draw(canvas: DrawView) {
        val t = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60f, 80f, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60f, 80f, 0))
        assertTrue(canvas.canUndo())
    }

    @Test
    fun paintListShowsBlankAndTemplatesAndOpensPaint() {
        val activity = Robolectric.buildActivity(PaintListActivity::class.java).setup().get()
        idle()

        val recycler = activity.findViewById<RecyclerView>(R.id.paint_recycler)
        // The list holds one blank-paper row at position 0 plus one row per stored template, so
        // with 3 templates stored the adapter reports 4 items.
        assertEquals(1 + TemplatePaintRepository().queryAll().size, recycler.adapter!!.itemCount)
        // findViewHolderForAdapterPosition only returns a holder for a row that has been laid out,
        // which setup() and idle() have done. Position 1 is the first template, because the blank
        // row takes position 0.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.paint_item_image).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PaintActivity::class.java.name, started.component?.className)
        // The assertion expects row 1 to be queryAll().first(), so the adapter must list templates
        // in query order, and the template's data string must reach PaintActivity under
        // backgroundDataKey.
        assertEquals(TemplatePaintRepository().queryAll().first().data, started.getStringExtra(PaintActivity.backgroundDataKey))
    }

    @Test
    fun paintSavesTheDrawingToTheAlbumWithItsEvent() {
        // The permission is granted before the activity exists, so saving runs with storage
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // These id sets let the test isolate the rows this save creates from rows left by earlier
        // tests.
        val before = ImageAlbumRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val activity = Robolectric.buildActivity(PaintActivity::class.java).setup().get()
        idle()

        // The canvas must hold a stroke before saving, and draw() asserts that it does.
        draw(activity.findViewById(R.id.paint_view))
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = ImageAlbumRepository().queryAll().filter { it.id !in before }
        // Comparing whole lists also catches a double save, because two new rows would give a
        // two-element list rather than the single Paint type id.
        assertEquals(listOf(ImageAlbumType.Paint.id), saved.map { it.photoType })
        assertTrue(File(saved[0].path).length() > 0)
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        // The event must pair DrawPictureAction with the same file path that the album row stores.
        assertEquals(listOf(EventAction.DrawPictureAction.id to saved[0].path), events.map { it.actionType to it.data })
        // After a successful save the progress bar must be hidden again and the activity must
        // close itself.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newTemplateIsSavedAndListedInThePaintList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This test uses the same snapshot approach, but for TemplatePaintRepository, whose data
        // field holds the written file's path.
        val before = TemplatePaintRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val activity = Robolectric.buildActivity(NewTemplateActivity::class.java).setup().get()
        idle()

        draw(activity.findViewById(R.id.paint_view))
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = TemplatePaintRepository().queryAll().filter { it.id !in before }
        // The new template row must be a path template, and its file must contain bytes.
        assertEquals(listOf(TemplatePaintType.PathTemplatePaintType.id), saved.map { it.templateType })
        assertTrue(File(saved[0].data).length() > 0)
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.TemplatePaintCreatedAction.id to saved[0].data), events.map { it.actionType to it.data })
        assertTrue(activity.isFinishing)

        // A fresh list activity must count the new template, which gives one blank row plus every
        // stored template.
        val list = Robolectric.buildActivity(PaintListActivity::class.java).setup().get()
        idle()
        assertEquals(1 + TemplatePaintRepository().queryAll().size, list.findViewById<RecyclerView>(R.id.paint_recycler).adapter!!.itemCount)
    }

    @Test
    fun photoEditorListShowsAlbumPhotosAndOpensTheEditor() {
        // The file only needs to exist so that its path is valid, so 8 zero bytes are enough.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "kidapps_photo.png").apply { writeBytes(ByteArray(8)) }
        ImageAlbumRepository(91001L, file.absolutePath, ImageAlbumType.Photo.id, Long.MAX_VALUE).save()
        val activity = Robolectric.buildActivity(KidsPhotoEditorListActivity::class.java).setup().get()
        idle()

        val recycler = activity.findViewById<RecyclerView>(R.id.photos_editor_recycler)
        // The expected count is recomputed from the repository (Photo type for kid 1) rather than
        // hardcoded, because other tests may have stored photos too.
        assertEquals(ImageAlbumRepository().queryAll().count { it.photoType == ImageAlbumType.Photo.id && it.kidId == 1L }, recycler.adapter!!.itemCount)
        // Clicking position 0 is expected to open the photo saved above, so the adapter must list
        // that row first.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.photo_editor_item_image).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(KidsPhotoEditorActivity::class.java.name, started.component?.className)
        // The editor receives the photo path under the plain "keyPhoto" extra.
        assertEquals(file.absolutePath, started.getStringExtra("keyPhoto"))
    }

    @Test
    fun photoEditorSavesTheEditedPhotoToTheAlbumWithItsEvent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val before = ImageAlbumRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        // A drawable resource URI serves as the photo, so no file on disk is needed to open the
        // editor.
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsPhotoEditorActivity::class.java)
                .putExtra("keyPhoto", "android.resource://com.bramerex/" + R.drawable.blank)
        val activity = Robolectric.buildActivity(KidsPhotoEditorActivity::class.java, intent).setup().get()
        idle()

        // Adding an emoji directly through the activity's callback gives the editor a change to
        // save without going through the emoji sheet.
        activity.onEmojiClick("\uD83D\uDE00")
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = ImageAlbumRepository().queryAll().filter { it.id !in before }
        // Exactly one new row of type PhotoEditor is expected, with a non-empty file and a
        // matching PhotoEditedAction event.
        assertEquals(listOf(ImageAlbumType.PhotoEditor.id), saved.map { it.photoType })
        assertTrue(File(saved[0].path).length() > 0)
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.PhotoEditedAction.id to saved[0].path), events.map { it.actionType to it.data })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun colorByNumberListShowsTheAssetPicturesAndOpensTheGame() {
        val activity = Robolectric.buildActivity(ColorByNumberListActivity::class.java).setup().get()
        idle()

        val recycler = activity.findViewById<RecyclerView>(R.id.colorbynumber_recycler)
        // The list is built from the asset pictures, and the test expects exactly two of them.
        assertEquals(2, recycler.adapter!!.itemCount)
        // The launch may be posted, so idle() runs before the started intent is read. Row 1 is
        // expected to carry "smile.json" under jsonKey.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ColorByNumberGameActivity::class.java.name, started.component?.className)
        assertEquals("smile.json", started.getStringExtra(ColorByNumberGameActivity.jsonKey))
    }

    @Test
    fun colorByNumberGameSavesEachFilledCell() {
        // "heart.json" names the asset that the game loads through jsonKey.
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorByNumberGameActivity::class.java)
                .putExtra(ColorByNumberGameActivity.jsonKey, "heart.json")
        val activity = Robolectric.buildActivity(ColorByNumberGameActivity::class.java, intent).setup().get()
        idle()

        val grid = activity.findViewById<View>(R.id.pixel_view)
        val t = SystemClock.uptimeMillis()
        // A single tap (down then up, 10 ms apart) lands on the exact centre of the grid view.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.width / 2f, grid.height / 2f, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, grid.width / 2f, grid.height / 2f, 0))
        idle()

        // single() fails if heart.json has no saved game or has more than one, so the game must
        // keep one row per json name.
        val saved = ColorByNumberRepository().queryAll().single { it.jsonName == "heart.json" }
        // The saved game is parsed back, and exactly one cell must carry the success code after
        // the single tap.
        assertEquals(1, JsonService().toPixelGamePlain(saved.jsonGame).data.flatten().count { it == PixelSelection.SuccessSelection.code })
    }

    @Test
    fun photoViewerDeletesTheShownPhotoAfterConfirm() {
        // Two 8-byte files and two Photo rows with ids 91100 and 91101 give the album two entries.
        // The range filter at the end keeps only these ids.
        val files = (1..2).map { File(RuntimeEnvironment.getApplication().filesDir, "kidapps_album_$it.png").apply { writeBytes(ByteArray(8)) } }
        val photos = files.mapIndexed { i, f -> PhotoAlbum(91100L + i, f.absolutePath, ImageAlbumType.Photo, Date(), null) }
        photos.forEach { ImageAlbumRepository(it.id, it.file, ImageAlbumType.Photo.id, 1L).save() }
        // keyInitialPosition 1 opens the pager on the second photo, so the delete targets file 2
        // and id 91101.
        val intent = Intent(RuntimeEnvironment.getApplication(), AlbumActivity::class.java)
                .putParcelableArrayListExtra("keyPhotos", ArrayList(photos))
                .putExtra("keyInitialPosition", 1)
        val activity = Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        idle()

        assertEquals(2, activity.findViewById<ViewPager>(R.id.album_pager).adapter!!.count)
        // The delete menu item only shows a confirmation. The row and the file go away only after
        // the positive button is pressed.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(listOf(91100L), ImageAlbumRepository().queryAll().map { it.id }.filter { it in 91100L..91101L })
        // The first file must survive and the second must be gone, which shows that only the shown
        // photo is deleted.
        assertEquals(listOf(true, false), files.map { it.exists() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoPlayerPlaysAgainAfterLeavingAndComingBack() {
        // The path does not exist, so the player cannot load it and shows its message view. That
        // message is what the test waits for.
        val videos = arrayListOf(Video(91200L, StorageVideo.AlbumStorageVideo, "/nonexistent/kidapps.mp4", "v", Date()))
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsVideoActivity::class.java)
                .putParcelableArrayListExtra("keyVideos", videos).putExtra("keyInitialPosition", 0)
        val controller = Robolectric.buildActivity(KidsVideoActivity::class.java, intent).setup()
        val message = controller.get().findViewById<View>(R.id.video_message_content)
        // Polls up to 100 times, each time idling the looper and sleeping 20 ms of real time,
        // because the player can report from other threads rather than only through the main
        // looper. The asserts then require both the message and the action button to be visible.
        fun awaitMessage() {
            repeat(100) { if (message.visibility != View.VISIBLE) { idle(); Thread.sleep(20) } }
            assertEquals(View.VISIBLE, message.visibility)
            assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.video_action).visibility)
        }
        awaitMessage()

        // The test leaves the activity, hides the message by hand, and then comes back. The
        // message only reappears if the activity prepares the player again on return.
        controller.pause().stop()
        message.visibility = View.GONE
        controller.restart().start().resume()
        awaitMessage()
    }

    @Test
    fun kidCameraSavesThePhotoWithItsEventAndRemembersTheFacing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val activity = Robolectric.buildActivity(KidsCameraActivity::class.java).setup().get()
        idle()

        // Taking a photo must log exactly one TakePhotoAction event, and that event's data must be
        // the path of a non-empty file.
        activity.findViewById<View>(R.id.camera_button).performClick()
        idle()
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.TakePhotoAction.id), events.map { it.actionType })
        assertTrue(File(events[0].data).length() > 0)

        // After one toggle, a fresh camera activity starts front-facing, so the facing choice
        // outlives the activity instance.
        activity.findViewById<View>(R.id.camera_front_back).performClick()
        val again = Robolectric.buildActivity(KidsCameraActivity::class.java).setup().get()
        assertTrue(again.findViewById<CameraView>(R.id.camera_view).isFacingFront())
    }

    @Test
    fun paintListNewTemplateGoesThroughTheDialogAndThePinAndReloadsOnReturn() {
        val activity = Robolectric.buildActivity(PaintListActivity::class.java).setup().get()
        idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.paint_recycler)
        // The row count is recorded before the flow starts, so the reload can be checked as
        // exactly one more row.
        val before = recycler.adapter!!.itemCount

        activity.findViewById<View>(R.id.paint_template_button).performClick()
        idle()
        // The prompt is an AlertDialog inside a DialogFragment tagged "dialog". Its message only
        // has to start with template_message, and its positive button is labelled with the pin
        // string.
        val ask = dialog(activity, "dialog") as AlertDialog
        assertTrue(texts(ask.window!!.decorView).containsAll(listOf(activity.getString(R.string.template_title))))
        assertTrue(texts(ask.window!!.decorView).any { it.startsWith(activity.getString(R.string.template_message)) })
        assertEquals(activity.getString(R.string.pin), ask.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing the positive button must not start anything yet. The new-template screen opens
        // only after the PIN is entered.
        assertTrue(shadowOf(activity).nextStartedActivity == null)
        enterPin(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NewTemplateActivity::class.java.name, started.intent.component?.className)

        // The template that NewTemplateActivity would have created is saved directly, and
        // RESULT_CANCELED is returned. The count still grows by one, so the list reloads whatever
        // the result code is.
        TemplatePaintRepository(91301L, "kidapps_b.png", TemplatePaintType.PathTemplatePaintType.id).save()
        try {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(before + 1, recycler.adapter!!.itemCount)
        } finally {
            // The row is removed even if an assertion fails, so other tests' template counts are
            // not affected.
            TemplatePaintRepository().delete { equalTo("id", 91301L) }
        }
    }

    @Test
    fun paintToolsSheetsEraserHistoryClearASaveFailureAndLeaving() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(PaintActivity::class.java).setup().get()
        idle()
        val canvas = activity.findViewById<DrawView>(R.id.paint_view)
        val tools = activity.findViewById<RecyclerView>(R.id.constraint_tools)
        val label = activity.findViewById<TextView>(R.id.current_tool)
        // Reads a private DrawView field by reflection. The field names used below must match the
        // library's field names exactly.
        fun setting(name: String) = DrawView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(canvas)
        // Clicks toolbar row position and returns the decor view of the newest DialogFragment.
        // This is only valid for rows that open a sheet: positions 0 to 3 are tool, stroke, colour
        // and opacity, going by the ids used below.
        fun sheetView(position: Int): View {
            clickItem(tools, position, R.id.img_tool_icon)
            return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog!!.window!!.decorView
        }

        sheetView(0).findViewById<View>(R.id.tool_rectangle).performClick()
        sheetView(1).findViewById<View>(R.id.stroke_70).performClick()
        // Colour row 1 must map to #2196F3 in the assertion below.
        clickItem(sheetView(2).findViewById(R.id.color_dialog_recycler), 1, R.id.color_icon)
        sheetView(3).findViewById<SeekBar>(R.id.opacity_bar).progress = 100
        idle()
        // The stroke width is 70 converted by toPx and then made a Float, the alpha follows the
        // opacity bar value of 100, and the mode stays DRAW until the eraser is picked.
        assertEquals(listOf(DrawingTool.RECTANGLE, activity.resources.toPx(70f).toFloat(), Color.parseColor("#2196F3"), 100, DrawingMode.DRAW),
                listOf("drawingTool", "drawWidth", "drawColor", "drawAlpha", "drawingMode").map { setting(it) })
        assertEquals(activity.getString(R.string.label_rectangle), label.text.toString())
        // Row 4 has no sheet. It switches the canvas to ERASER mode and changes the label text.
        clickItem(tools, 4, R.id.img_tool_icon)
        assertEquals(DrawingMode.ERASER, setting("drawingMode"))
        assertEquals(activity.getString(R.string.label_eraser), label.text.toString())

        draw(canvas)
        shadowOf(activity).clickMenuItem(R.id.action_undo)
        // After one stroke and one undo, undo is no longer possible and redo is.
        assertEquals(listOf(false, true), listOf(canvas.canUndo(), canvas.canRedo()))
        shadowOf(activity).clickMenuItem(R.id.action_redo)
        shadowOf(activity).clickMenuItem(R.id.action_clear)
        idle()
        // Clear only asks for confirmation, so the history is still there until confirm() presses
        // OK. After that, both undo and redo are empty.
        assertTrue(canvas.canUndo())
        confirm(activity)
        assertEquals(listOf(false, false), listOf(canvas.canUndo(), canvas.canRedo()))

        // The album folder is a plain file, so saving fails.
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BrameRex")
        // An existing album folder is moved aside and restored in the finally block, so real
        // pictures are not lost.
        val aside = File(album.parentFile, "BrameRex.kidapps")
        if (album.isDirectory) album.renameTo(aside)
        album.parentFile!!.mkdirs()
        // A plain file now sits where the album folder is expected.
        album.writeText("not a folder")
        try {
            activity.findViewById<View>(R.id.fab_save).performClick()
            idle()
            // A failed save must hide the progress bar, show the photo_editor_failed text and keep
            // the activity open.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
            assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.photo_editor_failed)))
            assertFalse(activity.isFinishing)
        } finally {
            album.delete()
            aside.renameTo(album)
        }

        // Pressing back first asks for confirmation, and the activity finishes only after OK.
        activity.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        confirm(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun photoEditorToolsBrushTextEraserFilterEmojiStickerAndHistory() {
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsPhotoEditorActivity::class.java)
                .putExtra("keyPhoto", "android.resource://com.bramerex/" + R.drawable.blank)
        val activity = Robolectric.buildActivity(KidsPhotoEditorActivity::class.java, intent).setup().get()
        idle()
        val editor = activity.findViewById<PhotoEditorView>(R.id.photo_editor_view)
        // Child 1 of the editor view is read as the brush view through its public getters by
        // reflection, so each getter named below must exist on that class.
        val brush = editor.getChildAt(1)
        fun brush(getter: String) = brush.javaClass.getMethod(getter).invoke(brush)
        val label = activity.findViewById<TextView>(R.id.current_tool)
        // Clicks the toolbar row whose index is type.ordinal, so the toolbar order must match the
        // ToolType order. It returns the newest dialog fragment's view, or the label when the tool
        // opens no sheet.
        fun tool(type: ToolType): View {
            clickItem(activity.findViewById(R.id.constraint_tools), type.ordinal)
            return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.view ?: label
        }

        val properties = tool(ToolType.BRUSH)
        assertTrue(activity.supportFragmentManager.fragments.last() is PropertiesBSFragment)
        clickItem(properties.findViewById(R.id.properties_colors), 1, R.id.color_icon)
        properties.findViewById<SeekBar>(R.id.properties_opacity).progress = 40
        properties.findViewById<SeekBar>(R.id.properties_size).progress = 30
        val colors = activity.resources.getStringArray(R.array.photo_editor_colors)
        // The brush colour must equal entry 1 of photo_editor_colors. The opacity of 40 and the
        // size of 30 pass through unchanged, as 40 and 30f.
        assertEquals(listOf(true, false, Color.parseColor(colors[1]), 40, 30f),
                listOf("getDrawingEnabled", "getEraser", "getBrushColor", "getOpacity", "getBrushSize").map { brush(it) })
        (activity.supportFragmentManager.fragments.last() as DialogFragment).dismiss()
        idle()
        tool(ToolType.ERASER)
        assertEquals(true, brush("getEraser"))
        assertEquals(activity.getString(R.string.label_eraser), label.text.toString())

        fun typeText(dialog: View, text: String) {
            dialog.findViewById<EditText>(R.id.text_editor_input).setText(text)
            dialog.findViewById<View>(R.id.text_editor_done).performClick()
            idle()
        }
        // The typed text becomes child 2 of the editor view.
        typeText(tool(ToolType.TEXT), "Hola")
        val placed = editor.getChildAt(2) as TextView
        assertEquals("Hola", placed.text.toString())
        val t = SystemClock.uptimeMillis()
        // Tapping the placed text reopens the text editor with "Hola" prefilled.
        placed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        placed.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
        val edit = activity.supportFragmentManager.fragments.filterIsInstance<TextEditorDialogFragment>().single().requireView()
        assertEquals("Hola", edit.findViewById<EditText>(R.id.text_editor_input).text.toString())
        typeText(edit, "Adios")
        // Editing changes the same view in place, so the child count stays at 3 and the earlier
        // reference shows the new text.
        assertEquals(listOf(3, "Adios"), listOf(editor.childCount, placed.text.toString()))

        tool(ToolType.FILTER)
        // The filter row index is looked up from PhotoFilter's enum order, so the filter list must
        // keep that order.
        clickItem(activity.findViewById(R.id.filter_view), PhotoFilter.values().indexOf(PhotoFilter.GRAY_SCALE))
        assertNotNull(editor.source.colorFilter)
        assertEquals(activity.getString(R.string.label_filter), label.text.toString())

        // Emoji row 0 must add the same emoji string that the earlier test passed to onEmojiClick,
        // as child 3, and the sheet must close itself.
        clickItem(tool(ToolType.EMOJI).findViewById(R.id.emoji_recycler), 0)
        idle()
        assertEquals("\uD83D\uDE00", (editor.getChildAt(3) as TextView).text.toString())
        assertTrue(activity.supportFragmentManager.fragments.none { it is EmojiBSFragment })
        // Sticker row 0 adds an ImageView as child 4 and also closes its sheet.
        clickItem(tool(ToolType.STICKER).findViewById(R.id.sticker_recycler), 0)
        idle()
        assertTrue(editor.getChildAt(4) is ImageView)
        assertTrue(activity.supportFragmentManager.fragments.none { it is StickerBSFragment })

        // Undo removes the last added view (5 children become 4), and redo puts it back.
        shadowOf(activity).clickMenuItem(R.id.action_undo)
        assertEquals(4, editor.childCount)
        shadowOf(activity).clickMenuItem(R.id.action_redo)
        assertEquals(5, editor.childCount)
    }

    @Test
    fun colorByNumberMarksFinishedColoursShowsTheWinAndClearsAfterConfirm() {
        // Saved progress for smile.json is deleted so the game starts with no filled cells.
        ColorByNumberRepository().delete { equalTo("jsonName", "smile.json") }
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorByNumberGameActivity::class.java)
                .putExtra(ColorByNumberGameActivity.jsonKey, "smile.json")
        val activity = Robolectric.buildActivity(ColorByNumberGameActivity::class.java, intent).setup().get()
        idle()
        val grid = activity.findViewById<PixelGameView>(R.id.pixel_view)
        val palette = activity.findViewById<SelectColorsView>(R.id.select_colors)
        // The cell values read from the asset are palette indexes, so fill(color) taps exactly the
        // cells that belong to that palette entry.
        val cells = JsonService().toPixelData(activity.assets.open("smile.json").reader().readText()).data
        // Reads PixelView's private layout fields pixelSize and displacementY by reflection, so
        // the tap coordinates match where cells are drawn.
        fun field(name: String) = PixelView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(grid)
        fun fill(color: Int) {
            palette.getChildAt(color).performClick()
            // Taps the centre of each matching cell, at x = c*size + size/2 and y = displacementY
            // + r*size + size/2. For example, with size 10 and displacementY 5, the cell at r=2,
            // c=3 is tapped at (35, 30).
            cells.forEachIndexed { r, row -> row.forEachIndexed { c, value -> if (value == color) {
                val size = field("pixelSize") as Int
                val x = c * size + size / 2f
                val y = field("displacementY") as Float + r * size + size / 2f
                val t = SystemClock.uptimeMillis()
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
            } } }
            idle()
        }
        // Each palette child is a ColorView whose finished flag is set once all cells of its
        // colour are filled.
        fun finished() = (0 until palette.childCount).map { (palette.getChildAt(it) as ColorView).finished }
        fun successes() = JsonService().toPixelGamePlain(ColorByNumberRepository().queryAll().single { it.jsonName == "smile.json" }.jsonGame)
                .data.flatten().count { it == PixelSelection.SuccessSelection.code }

        fill(1)
        // Only colour 1 is finished after filling it, and no win dialog exists yet.
        assertEquals(listOf(false, true, false), finished())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("dialog") == null)
        fill(0)
        fill(2)
        assertEquals(listOf(true, true, true), finished())
        // Once every colour is filled, the saved game counts 64 successes, and the win dialog
        // shows the win title.
        assertEquals(64, successes())
        val win = dialog(activity, "dialog") as AlertDialog
        assertTrue(texts(win.window!!.decorView).contains(activity.getString(R.string.color_by_number_win_title)))
        confirm(activity)

        shadowOf(activity).clickMenuItem(R.id.action_clear)
        idle()
        // Clear waits for confirmation: the 64 successes stay until OK is pressed, and then the
        // count drops to zero.
        assertEquals(64, successes())
        confirm(activity)
        assertEquals(0, successes())
    }

    @Test
    fun videoPlayerOnAnErrorOffersTheChooserOrTheExternalAppAndDeletesAfterConfirm() {
        // The file exists so that the later delete can be observed. Its 8 zero bytes are the
        // source of the player error.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "kidapps_video.mp4").apply { writeBytes(ByteArray(8)) }
        val videos = arrayListOf(Video(91201L, StorageVideo.AlbumStorageVideo, file.absolutePath, "v", Date()))
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsVideoActivity::class.java)
                .putParcelableArrayListExtra("keyVideos", videos).putExtra("keyInitialPosition", 0)
        val activity = Robolectric.buildActivity(KidsVideoActivity::class.java, intent).setup().get()
        idle()
        // An IOException-sourced playback error is passed straight to the activity's listener
        // below.
        val error = ExoPlaybackException.createForSource(IOException("no format"))
        val action = activity.findViewById<View>(R.id.video_action)

        activity.onPlayerError(error)
        assertEquals(View.VISIBLE, action.visibility)
        // With no external video app set, the action button shows and the message says that there
        // is no format and no external app.
        assertEquals(activity.getString(R.string.video_no_format_and_no_external_app_message),
                activity.findViewById<TextView>(R.id.video_message).text.toString())
        // The action opens the app chooser only after the PIN, so no VideosAppsDialogFragment
        // exists before enterPin().
        action.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is VideosAppsDialogFragment })
        enterPin(activity)
        assertTrue(activity.supportFragmentManager.fragments.any { it is VideosAppsDialogFragment })

        // Once an external app is stored, the same error launches that package with the file's
        // path as the intent data and hides the action button.
        activity.setExternalVideoApp("org.example.videos")
        activity.onPlayerError(error)
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("org.example.videos", Uri.parse(file.absolutePath)), listOf(external.`package`, external.data))
        assertEquals(View.GONE, action.visibility)

        // Delete only asks for confirmation. The file is removed, and the activity finishes, only
        // after OK.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        idle()
        assertTrue(file.exists())
        confirm(activity)
        assertFalse(file.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun parentsTemplateDialogRetriesListsDeletesAndAddsAfterTheOneTimeNotice() {
        // The existing templates are kept in memory and the repository is emptied, so the dialog
        // starts in its empty state. The finally block restores them.
        val stored = TemplatePaintRepository().queryAll()
        TemplatePaintRepository().delete { }
        val file = File(RuntimeEnvironment.getApplication().filesDir, "kidapps_template.png").apply { writeBytes(ByteArray(8)) }
        try {
            val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
            idle()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_customize
            idle()
            activity.findViewById<View>(R.id.manage_template).performClick()
            idle()
            val sheet = activity.supportFragmentManager.fragments.filterIsInstance<TemplatePaintDialogFragment>().single().dialog!!
            val message = sheet.findViewById<View>(R.id.template_dialog_message)
            val recycler = sheet.findViewById<RecyclerView>(R.id.template_dialog_recycler)
            // With no templates, the message view is shown instead of the list.
            assertEquals(View.VISIBLE, message.visibility)

            TemplatePaintRepository(91310L, file.absolutePath, TemplatePaintType.PathTemplatePaintType.id).save()
            // The row is saved before pressing the message button, so the retry reloads and shows
            // exactly one row.
            message.findViewById<View>(R.id.message_button).performClick()
            idle()
            assertEquals(listOf(View.VISIBLE, View.GONE, 1), listOf(recycler.visibility, message.visibility, recycler.adapter!!.itemCount))

            recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idle()
            // The row click opens a popup menu. Its ListView is found inside the latest popup
            // window, and the delete entry is picked by menu item id rather than by a fixed
            // position.
            val popup = all(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
            popup.performItemClick(null, (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).itemId == R.id.gallery_menu_delete }, 0)
            idle()
            // Deleting removes the row and its file, and the empty message comes back.
            assertEquals(emptyList<TemplatePaintRepository>(), TemplatePaintRepository().queryAll())
            assertFalse(file.exists())
            assertEquals(View.VISIBLE, message.visibility)

            // Drains the intents started earlier, so the null check below only sees activities
            // started by the add click.
            while (shadowOf(activity).nextStartedActivity != null) Unit
            sheet.findViewById<View>(R.id.template_dialog_add).performClick()
            idle()
            assertTrue(shadowOf(activity).nextStartedActivity == null)
            // The first add shows an appcompat AlertDialog with the required_ads text before
            // anything starts. NewTemplateActivity launches for a result only after OK.
            val notice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertTrue(texts(notice.window!!.decorView).contains(activity.getString(R.string.required_ads)))
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(NewTemplateActivity::class.java.name, started.intent.component?.className)

            TemplatePaintRepository(91311L, "kidapps_c.png", TemplatePaintType.PathTemplatePaintType.id).save()
            // The template saved just above plus RESULT_OK must reload the list to one visible
            // row.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
            idle()
            assertEquals(listOf(View.VISIBLE, 1), listOf(recycler.visibility, recycler.adapter!!.itemCount))

            sheet.findViewById<View>(R.id.template_dialog_add).performClick()
            idle()
            // The second add shows no new dialog (the latest one is still the earlier notice) and
            // starts NewTemplateActivity at once, so the notice is shown only once.
            assertTrue(ShadowDialog.getLatestDialog() === notice)
            assertEquals(NewTemplateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        } finally {
            TemplatePaintRepository().delete { }
            stored.forEach { it.save() }
        }
    }

    /**
     * Finds the DialogFragment with the given tag and returns its Dialog. The cast fails if no
     * fragment has that tag.
     */
    private fun dialog(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /** Presses OK on the BrameRexDialog just shown. */
    private fun confirm(activity: FragmentActivity) {
        (dialog(activity, "dialog") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's click handler and any work it posts run before the caller asserts.
        idle()
    }

    /** Types the default PIN into the PIN dialog just shown. */
    private fun enterPin(activity: FragmentActivity) {
        // The PIN dialog must be tagged "pin_dialog" and must hold exactly one PinView.
        val pin = all(dialog(activity, "pin_dialog").window!!.decorView).filterIsInstance<PinView>().single()
        // Presses the keys by their visible labels: four "0" keys, then "OK". first() throws if a
        // label is missing.
        listOf("0", "0", "0", "0", "OK").forEach { key -> all(pin).filterIsInstance<Button>().first { it.text == key }.performClick() }
        idle()
    }

    /** Clicks the row at [position] (or its view [viewId]) as the adapter binds it. */
    private fun clickItem(recycler: RecyclerView, position: Int, viewId: Int? = null) {
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a fresh holder instead of using a laid-out one, so rows that are off
        // screen can be clicked too. The click reaches whatever listener onBindViewHolder set for
        // that position.
        val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        (viewId?.let { holder.itemView.findViewById<View>(it) } ?: holder.itemView).performClick()
        idle()
    }
}
