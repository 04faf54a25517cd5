/*
 * Runs a camera screen that takes photos or records videos through a CameraKit view and hands each
 * result to a view model for saving. onCreate restores the last photo/video mode and lens facing
 * through the akme getters, then wires the shutter, the lens toggle and the mode toggle. A photo
 * shot locks the shutter behind a progress bar until the image callback arrives. A video shot
 * flips capturingVideo, so the same button starts and stops recording. The camera runs between
 * onResume and onPause, and onPause ends any recording first.
 */
package com.bramerex.ui.camera

import akme.Akme
import akme.addReloadUi
import akme.captureVideo
import akme.getAlbumStorageDir
import akme.getCompatVectorDrawable
import akme.gone
import akme.isFacingBackCamera
import akme.isPhotoShotCamera
import akme.newVideoFile
import akme.setFacingBackCamera
import akme.setPhotoShotCamera
import akme.takePhoto
import akme.toast
import akme.toggleFacing
import akme.toggleShot
import akme.visible

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import arrow.core.Either

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.camera.CameraModel
import com.bramerex.actors.camera.CameraModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.ReloadUi
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.wonderkiln.camerakit.CameraKitError
import com.wonderkiln.camerakit.CameraKitEvent
import com.wonderkiln.camerakit.CameraKitEventListener
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraKitVideo

import kotlinx.android.synthetic.main.camera.*

import java.io.File

class KidsCameraActivity : AppCompatActivity() {

    /**
     * Lazy, so the view model and its services are built only on the first save;
     * ViewModelProviders reuses an existing model for this activity and calls the factory only
     * when none exists.
     */
    private val cameraModel by lazy {
        ViewModelProviders.of(this, CameraModelFactory(AlbumService(), RepositoryService()))
            .get(CameraModel::class.java)
    }
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * reloadShotIcon reads both this and capturingVideo, so each handler updates them before
     * calling it; capturingVideo only matters in Video mode.
     */
    var shotType: ShotType = ShotType.Photo
    var capturingVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera)
        // Initialise analytics eagerly
        firebaseAnalytics
        camera_progress_bar.gone()
        // The mode is restored before reloadShotIcon so the first icons match it.
        shotType = if (isPhotoShotCamera()) { ShotType.Photo } else { ShotType.Video }
        reloadShotIcon()
        // Only the front lens is set explicitly; otherwise the view keeps its own default facing.
        if (!isFacingBackCamera()) {
            camera_view.setFacing(FacingType.FacingFront.id)
            reloadFrontBackIcon()
        }
        camera_view.addCameraKitListener(object : CameraKitEventListener {
            override fun onEvent(event: CameraKitEvent?) {
            }

            override fun onError(error: CameraKitError?) {
            }

            override fun onImage(image: CameraKitImage?) {
                val bitmap = image?.bitmap
                // A missing bitmap goes to the error path, which also re-enables the shutter that
                // lockScreen disabled.
                if (bitmap != null) { saveBitmap(bitmap) } else { errorTakingPhoto() }
            }

            override fun onVideo(video: CameraKitVideo?) {
                val videoFile = video?.videoFile
                if (videoFile != null) { saveVideo(videoFile) } else { errorTakingVideo() }
            }
        })
        camera_button.setOnClickListener {
            // Three cases: a photo shot, stopping a running recording, or starting a new one; the
            // recorded file arrives later in onVideo.
            if (shotType == ShotType.Photo) {
                lockScreen()
                firebaseAnalytics.takePhoto(camera_view.isFacingBack())
                camera_view.captureImage()
            } else if (capturingVideo) {
                // The flag is cleared before stopVideo so the button shows the start-video icon
                // again.
                capturingVideo = false
                reloadShotIcon()
                camera_view.stopVideo()
            } else {
                capturingVideo = true
                reloadShotIcon()
                firebaseAnalytics.captureVideo(camera_view.isFacingBack())
                // Each recording goes to a new file in the album directory, named by newVideoFile.
                camera_view.captureVideo(File(Akme.getAlbumStorageDir(), Akme.newVideoFile()))
            }
        }
        // Runs for both facings, since the call above happens only for the front lens.
        reloadFrontBackIcon()
        camera_front_back.setOnClickListener {
            camera_view.toggleFacing()
            // The setting is read back from the view after the toggle, so the stored value matches
            // the lens in use.
            setFacingBackCamera(camera_view.isFacingBack())
            reloadFrontBackIcon()
            firebaseAnalytics.toggleFacing(camera_view.isFacingBack())
        }
        camera_photo_video.setOnClickListener {
            swapShot()
            // Saved after swapShot, so the stored mode is the new one.
            setPhotoShotCamera(shotType == ShotType.Photo)
            reloadShotIcon()
            firebaseAnalytics.toggleShot(shotType == ShotType.Photo)
        }
    }

    override fun onResume() {
        super.onResume()
        camera_view.start()
    }

    override fun onPause() {
        // Recording is stopped and the flag reset before the camera itself stops.
        if (capturingVideo) {
            capturingVideo = false
            reloadShotIcon()
            camera_view.stopVideo()
        }
        camera_view.stop()
        super.onPause()
    }

    private fun swapShot() {
        shotType = if (shotType == ShotType.Photo) { ShotType.Video } else { ShotType.Photo }
    }

    private fun reloadFrontBackIcon() {
        camera_front_back.setImageDrawable(
            resources.getCompatVectorDrawable(
                if (camera_view.isFacingFront()) {
                    R.drawable.ic_camera_front_white_24dp
                } else {
                    R.drawable.ic_camera_back_white_24dp
                }
            )
        )
    }

    /**
     * Photo mode shows the camera icon, a running recording shows stop, and idle Video mode shows
     * the video icon; the mode button shows the other mode, e.g. a video icon while in Photo mode.
     */
    private fun reloadShotIcon() {
        camera_button.setImageDrawable(
            resources.getCompatVectorDrawable(
                when {
                    shotType == ShotType.Photo ->
                        R.drawable.ic_action_launch_camera_white_24dp
                    capturingVideo -> R.drawable.ic_stop_white_24dp
                    else -> R.drawable.ic_action_launch_video_white_24dp
                }
            )
        )
        camera_photo_video.setImageDrawable(
            resources.getCompatVectorDrawable(
                when (shotType != ShotType.Photo) {
                    true -> R.drawable.ic_action_launch_camera_white_24dp
                    false -> R.drawable.ic_action_launch_video_white_24dp
                }
            )
        )
    }

    private fun saveVideo(file: File) {
        // unsafeRunAsync reports Right on success, which queues a video-list reload, and Left on
        // failure, whose toast is posted through runOnUiThread.
        cameraModel.send(Commands.SaveVideoFromCameraCommand(file = file)).unsafeRunAsync {
            when (it) {
                is Either.Right ->
                    addReloadUi(ReloadUi.VideosReloadUi)
                is Either.Left -> runOnUiThread { toast(R.string.video_error) }
            }
        }
        // Runs as soon as the save is started, not when it finishes.
        unlockScreen()
    }

    private fun saveBitmap(bitmap: Bitmap) {
        // Same flow as saveVideo, but a success queues a photo-list reload.
        cameraModel.send(Commands.SavePhotoFromCameraCommand(bitmap = bitmap)).unsafeRunAsync {
            when (it) {
                is Either.Right ->
                    addReloadUi(ReloadUi.PhotosReloadUi)
                is Either.Left -> runOnUiThread { toast(R.string.photo_error) }
            }
        }
        unlockScreen()
    }

    private fun errorTakingPhoto() {
        toast(R.string.photo_error)
        unlockScreen()
    }

    private fun errorTakingVideo() {
        toast(R.string.video_error)
        unlockScreen()
    }

    private fun lockScreen() {
        camera_progress_bar.visible()
        camera_button.isEnabled = false
    }

    private fun unlockScreen() {
        camera_progress_bar.gone()
        camera_button.isEnabled = true
    }

    /**
     * id is the value passed to the view's setFacing; here only FacingFront, id 1, is used.
     */
    sealed class FacingType(val id: Int) {
        object FacingBack : FacingType(0)
        object FacingFront : FacingType(1)
    }

    sealed class ShotType {
        object Photo : ShotType()
        object Video : ShotType()
    }

    companion object {
        /**
         * Builds an explicit Intent that starts this screen from the given context.
         */
        fun getIntent(context: Context): Intent = Intent(context, KidsCameraActivity::class.java)
    }
}
