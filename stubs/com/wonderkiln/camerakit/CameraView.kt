// Stand-in for CameraKit's CameraView (com.wonderkiln.camerakit, not served): a plain camera
// device. Its "preview" is a solid colour per facing; a photo is a bitmap of the view's size in
// that colour, a video is a small empty file at the path given. The listeners are called on the
// main thread after the call returns, as a real camera answers later. Only the members the
// project calls.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.File
import java.io.IOException

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val listeners = mutableListOf<CameraKitEventListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var facing = FACING_BACK
    private var started = false
    private var videoFile: File? = null

    /** 0 is the back camera, 1 the front camera. */
    fun setFacing(facing: Int) {
        this.facing = facing
        invalidate()
    }

    fun isFacingBack(): Boolean = facing == FACING_BACK

    fun isFacingFront(): Boolean = facing == FACING_FRONT

    fun toggleFacing() {
        setFacing(if (isFacingBack()) FACING_FRONT else FACING_BACK)
    }

    fun addCameraKitListener(listener: CameraKitEventListener) {
        listeners.add(listener)
    }

    fun start() {
        started = true
        dispatch { it.onEvent(CameraKitEvent(CameraKitEvent.TYPE_CAMERA_OPEN)) }
    }

    fun stop() {
        started = false
        dispatch { it.onEvent(CameraKitEvent(CameraKitEvent.TYPE_CAMERA_CLOSE)) }
    }

    /** Takes a picture of the preview: the view's size (at least 1x1) in the facing's colour. */
    fun captureImage() {
        if (!started) {
            dispatch { it.onError(CameraKitError("Camera not started")) }
            return
        }
        val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(previewColor())
        dispatch { it.onImage(CameraKitImage(bitmap)) }
    }

    /** Starts a recording into file, which is created empty; stopVideo() ends it. */
    fun captureVideo(file: File) {
        if (!started) {
            dispatch { it.onError(CameraKitError("Camera not started")) }
            return
        }
        try {
            file.createNewFile()
            videoFile = file
        } catch (e: IOException) {
            dispatch { it.onError(CameraKitError("Cannot write ${file.absolutePath}: ${e.message}")) }
        }
    }

    /** Ends the running recording, if any, and hands its file to the listeners. */
    fun stopVideo() {
        val file = videoFile ?: return
        videoFile = null
        dispatch { it.onVideo(CameraKitVideo(file)) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(previewColor())
    }

    private fun previewColor(): Int = if (isFacingBack()) BACK_COLOR else FRONT_COLOR

    private fun dispatch(call: (CameraKitEventListener) -> Unit) {
        val current = listeners.toList()
        mainHandler.post { current.forEach(call) }
    }

    companion object {
        private const val FACING_BACK = 0
        private const val FACING_FRONT = 1
        private val BACK_COLOR = Color.rgb(0x37, 0x47, 0x4F)
        private val FRONT_COLOR = Color.rgb(0x5D, 0x40, 0x37)
    }
}
