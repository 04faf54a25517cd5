// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which is not served here: an ImageView that
// fits its picture into the view and lets the user zoom it with a pinch or a double tap and move the
// zoomed picture with a drag. Only the constructor is called by the project.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val maxScale = 3f
    private val doubleTapScale = 2f

    // Fits the picture into the view, centred; the user's zoom and drag are kept apart in zoomMatrix.
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val values = FloatArray(9)

    // False while the ImageView constructor runs (it may already set a drawable, before these fields exist).
    private var ready = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val current = zoomScale()
            val factor = (current * detector.scaleFactor).coerceIn(1f, maxScale) / current
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyZoom()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyZoom()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (zoomScale() > 1f) {
                zoomMatrix.reset()
            } else {
                zoomMatrix.postScale(doubleTapScale, doubleTapScale, e.x, e.y)
            }
            applyZoom()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        ready = true
        fitPicture()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) fitPicture()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitPicture()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed in, a drag moves the picture instead of swiping the pager that holds the view.
        parent?.requestDisallowInterceptTouchEvent(zoomScale() > 1f)
        return true
    }

    private fun zoomScale(): Float {
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    private fun fitPicture() {
        val d = drawable
        zoomMatrix.reset()
        baseMatrix.reset()
        if (d != null && width > 0 && height > 0 && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            baseMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        applyZoom()
    }

    // Keeps the zoomed picture over the view: centred on an axis where it is smaller than the view,
    // otherwise with no empty border on that axis.
    private fun applyZoom() {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        val d = drawable
        if (d != null) {
            val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            drawMatrix.mapRect(rect)
            val dx = correction(rect.left, rect.right, width.toFloat())
            val dy = correction(rect.top, rect.bottom, height.toFloat())
            if (dx != 0f || dy != 0f) {
                zoomMatrix.postTranslate(dx, dy)
                drawMatrix.postTranslate(dx, dy)
            }
        }
        imageMatrix = drawMatrix
    }

    private fun correction(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2f - start
        start > 0f -> -start
        end < size -> size - end
        else -> 0f
    }
}
