package com.bramerex.ui.paint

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

@RunWith(RobolectricTestRunner::class)
class KidAppsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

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
        assertEquals(1 + TemplatePaintRepository().queryAll().size, recycler.adapter!!.itemCount)
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.paint_item_image).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PaintActivity::class.java.name, started.component?.className)
        assertEquals(TemplatePaintRepository().queryAll().first().data, started.getStringExtra(PaintActivity.backgroundDataKey))
    }

    @Test
    fun paintSavesTheDrawingToTheAlbumWithItsEvent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val before = ImageAlbumRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val activity = Robolectric.buildActivity(PaintActivity::class.java).setup().get()
        idle()

        draw(activity.findViewById(R.id.paint_view))
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = ImageAlbumRepository().queryAll().filter { it.id !in before }
        assertEquals(listOf(ImageAlbumType.Paint.id), saved.map { it.photoType })
        assertTrue(File(saved[0].path).length() > 0)
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.DrawPictureAction.id to saved[0].path), events.map { it.actionType to it.data })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newTemplateIsSavedAndListedInThePaintList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val before = TemplatePaintRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val activity = Robolectric.buildActivity(NewTemplateActivity::class.java).setup().get()
        idle()

        draw(activity.findViewById(R.id.paint_view))
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = TemplatePaintRepository().queryAll().filter { it.id !in before }
        assertEquals(listOf(TemplatePaintType.PathTemplatePaintType.id), saved.map { it.templateType })
        assertTrue(File(saved[0].data).length() > 0)
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.TemplatePaintCreatedAction.id to saved[0].data), events.map { it.actionType to it.data })
        assertTrue(activity.isFinishing)

        val list = Robolectric.buildActivity(PaintListActivity::class.java).setup().get()
        idle()
        assertEquals(1 + TemplatePaintRepository().queryAll().size, list.findViewById<RecyclerView>(R.id.paint_recycler).adapter!!.itemCount)
    }

    @Test
    fun photoEditorListShowsAlbumPhotosAndOpensTheEditor() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "kidapps_photo.png").apply { writeBytes(ByteArray(8)) }
        ImageAlbumRepository(91001L, file.absolutePath, ImageAlbumType.Photo.id, Long.MAX_VALUE).save()
        val activity = Robolectric.buildActivity(KidsPhotoEditorListActivity::class.java).setup().get()
        idle()

        val recycler = activity.findViewById<RecyclerView>(R.id.photos_editor_recycler)
        assertEquals(ImageAlbumRepository().queryAll().count { it.photoType == ImageAlbumType.Photo.id && it.kidId == 1L }, recycler.adapter!!.itemCount)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.photo_editor_item_image).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(KidsPhotoEditorActivity::class.java.name, started.component?.className)
        assertEquals(file.absolutePath, started.getStringExtra("keyPhoto"))
    }

    @Test
    fun photoEditorSavesTheEditedPhotoToTheAlbumWithItsEvent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val before = ImageAlbumRepository().queryAll().map { it.id }.toSet()
        val eventsBefore = EventRepository().queryAll().map { it.id }.toSet()
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsPhotoEditorActivity::class.java)
                .putExtra("keyPhoto", "android.resource://com.bramerex/" + R.drawable.blank)
        val activity = Robolectric.buildActivity(KidsPhotoEditorActivity::class.java, intent).setup().get()
        idle()

        activity.onEmojiClick("\uD83D\uDE00")
        activity.findViewById<View>(R.id.fab_save).performClick()
        idle()

        val saved = ImageAlbumRepository().queryAll().filter { it.id !in before }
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
        assertEquals(2, recycler.adapter!!.itemCount)
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ColorByNumberGameActivity::class.java.name, started.component?.className)
        assertEquals("smile.json", started.getStringExtra(ColorByNumberGameActivity.jsonKey))
    }

    @Test
    fun colorByNumberGameSavesEachFilledCell() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ColorByNumberGameActivity::class.java)
                .putExtra(ColorByNumberGameActivity.jsonKey, "heart.json")
        val activity = Robolectric.buildActivity(ColorByNumberGameActivity::class.java, intent).setup().get()
        idle()

        val grid = activity.findViewById<View>(R.id.pixel_view)
        val t = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.width / 2f, grid.height / 2f, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, grid.width / 2f, grid.height / 2f, 0))
        idle()

        val saved = ColorByNumberRepository().queryAll().single { it.jsonName == "heart.json" }
        assertEquals(1, JsonService().toPixelGamePlain(saved.jsonGame).data.flatten().count { it == PixelSelection.SuccessSelection.code })
    }

    @Test
    fun photoViewerDeletesTheShownPhotoAfterConfirm() {
        val files = (1..2).map { File(RuntimeEnvironment.getApplication().filesDir, "kidapps_album_$it.png").apply { writeBytes(ByteArray(8)) } }
        val photos = files.mapIndexed { i, f -> PhotoAlbum(91100L + i, f.absolutePath, ImageAlbumType.Photo, Date(), null) }
        photos.forEach { ImageAlbumRepository(it.id, it.file, ImageAlbumType.Photo.id, 1L).save() }
        val intent = Intent(RuntimeEnvironment.getApplication(), AlbumActivity::class.java)
                .putParcelableArrayListExtra("keyPhotos", ArrayList(photos))
                .putExtra("keyInitialPosition", 1)
        val activity = Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        idle()

        assertEquals(2, activity.findViewById<ViewPager>(R.id.album_pager).adapter!!.count)
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(listOf(91100L), ImageAlbumRepository().queryAll().map { it.id }.filter { it in 91100L..91101L })
        assertEquals(listOf(true, false), files.map { it.exists() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoPlayerPlaysAgainAfterLeavingAndComingBack() {
        val videos = arrayListOf(Video(91200L, StorageVideo.AlbumStorageVideo, "/nonexistent/kidapps.mp4", "v", Date()))
        val intent = Intent(RuntimeEnvironment.getApplication(), KidsVideoActivity::class.java)
                .putParcelableArrayListExtra("keyVideos", videos).putExtra("keyInitialPosition", 0)
        val controller = Robolectric.buildActivity(KidsVideoActivity::class.java, intent).setup()
        val message = controller.get().findViewById<View>(R.id.video_message_content)
        fun awaitMessage() {
            repeat(100) { if (message.visibility != View.VISIBLE) { idle(); Thread.sleep(20) } }
            assertEquals(View.VISIBLE, message.visibility)
            assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.video_action).visibility)
        }
        awaitMessage()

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

        activity.findViewById<View>(R.id.camera_button).performClick()
        idle()
        val events = EventRepository().queryAll().filter { it.id !in eventsBefore }
        assertEquals(listOf(EventAction.TakePhotoAction.id), events.map { it.actionType })
        assertTrue(File(events[0].data).length() > 0)

        activity.findViewById<View>(R.id.camera_front_back).performClick()
        val again = Robolectric.buildActivity(KidsCameraActivity::class.java).setup().get()
        assertTrue(again.findViewById<CameraView>(R.id.camera_view).isFacingFront())
    }
}
