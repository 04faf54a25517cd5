/*
 * Turns taps on a pixel grid into cell selections, with optional drag panning and pinch zoom.
 * onTouchEvent runs a TouchState machine: a down records the point, a move past the touch slop
 * switches to scrolling, and an up still in DEFAULT calls performClick. performClick maps the
 * recorded point through the current scale and displacement to a grid cell. A matching color marks
 * that cell as a success selection and reports the game through onChangeGame.
 */
package com.bramerex.ui.commons.widgets

import akme.logD
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import com.bramerex.models.PixelGame
import com.bramerex.models.PixelSelection
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PixelGameView constructor(context: Context, attrs: AttributeSet?) :
    PixelView(context, attrs) {

    companion object {
        const val EMPTY = "E"
        const val MIN_SIZE = 40
    }

    override val typeView = TypeView.STATIC
    private val static = true
    var colorSelected: Int = 0
    var onChangeGame: ((PixelGame) -> Unit) = { }
    private val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
    private var lastMotionX: Float = 0f
    private var lastMotionY: Float = 0f
    private var touchState: TouchState = TouchState.DEFAULT
    private val touchSlop: Int
    private var lastScaleFocusX: Float = 0f
    private var lastScaleFocusY: Float = 0f

    init {
        val configuration = ViewConfiguration.get(context)
        // Paging slop is the distance a finger must travel before a move counts as a drag rather
        // than part of a tap.
        touchSlop = configuration.scaledPagingTouchSlop
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.also { event ->
            val x = event.x
            val y = event.y
            val action = event.actionMasked
            // While static is true, only an already active ZOOM state reaches the scale detector,
            // so multi-touch never starts zooming.
            if ((!static && event.pointerCount > 1 && touchState == TouchState.DEFAULT) || touchState == TouchState.ZOOM) {
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                    // The reset is delayed 200 ms so the remaining fingers' events still go to the
                    // scale detector instead of being read as a scroll or a tap.
                    Handler().postDelayed({ touchState = TouchState.DEFAULT }, 200)
                } else {
                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        touchState = TouchState.ZOOM
                    }
                }
                scaleGestureDetector.onTouchEvent(ev)
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    touchState = TouchState.DEFAULT
                    lastMotionX = x
                    lastMotionY = y
                } else if (!static && action == MotionEvent.ACTION_MOVE && touchState == TouchState.SCROLLING) {
                    val deltaX = (lastMotionX - x).toInt()
                    val deltaY = (lastMotionY - y).toInt()
                    lastMotionX = x
                    lastMotionY = y
                    performScroll(deltaX.toFloat(), deltaY.toFloat())
                } else if (action == MotionEvent.ACTION_MOVE && touchState == TouchState.DEFAULT) {
                    // Below the slop the state stays DEFAULT, so a slightly shaky tap still ends
                    // in performClick.
                    setStateIfNeeded(x, y)
                } else if (action == MotionEvent.ACTION_UP && touchState == TouchState.DEFAULT && event.pointerCount == 1) {
                    performClick()
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchState = TouchState.DEFAULT
                }
            }
        }

        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture.
        return true
    }

    /**
     * Because lastMotion is only updated on down or once the slop is crossed, the tap position is
     * where the finger went down.
     */
    override fun performClick(): Boolean {
        val differenceScaledWidth = width * scaleFactor - width
        // Example: with width 100, scaleFactor 2 and displacementX 10, this gives 50 - 20 = 30;
        // with lastMotionX 70 and pixelSize 10, row is (70 + 30) / 20 = 5.
        val scrollX = differenceScaledWidth / 2 - displacementX * scaleFactor
        val differenceScaledHeight = height * scaleFactor - height
        val scrollY = differenceScaledHeight / 2 - displacementY * scaleFactor
        val row = ((lastMotionX + scrollX) / (pixelSize * scaleFactor)).toInt()
        val col = ((lastMotionY + scrollY) / (pixelSize * scaleFactor)).toInt()
        pixelData?.let { data ->
            val colorClicked = data.getColor(col, row)
            // Only a cell whose color equals colorSelected becomes selected; any other tap just
            // logs.
            if (colorClicked == colorSelected) {
                pixelGame = pixelGame?.setSelection(col, row, PixelSelection.SuccessSelection)
            } else {
                "error".logD()
            }
        }
        invalidate()
        pixelGame?.let { onChangeGame(it) }
        return super.performClick()
    }

    private fun setStateIfNeeded(x: Float, y: Float) {
        // Distances are measured from the down point, not from the previous move.
        val xDiff: Int = abs(x - lastMotionX).toInt()
        val yDiff: Int = abs(y - lastMotionY).toInt()
        if (xDiff > touchSlop || yDiff > touchSlop) {
            touchState = TouchState.SCROLLING
            // Moving the anchor to the crossing point keeps the first scroll delta from jumping by
            // the slop distance.
            lastMotionX = x
            lastMotionY = y
        }
    }

    private fun performScroll(deltaX: Float, deltaY: Float) {
        // Dividing by scaleFactor keeps panning in unscaled units, and the result is clamped to
        // ±width: displacement 0, delta 30 and scale 2 give -15.
        displacementX = max(-width, min(width, (displacementX - deltaX / scaleFactor).toInt())).toFloat()
        displacementY = max(-height, min(height, (displacementY - deltaY / scaleFactor).toInt())).toFloat()
        invalidate()
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            lastScaleFocusX = scaleGestureDetector.focusX
            lastScaleFocusY = scaleGestureDetector.focusY
            scaleFactor *= scaleGestureDetector.scaleFactor
            // Multiplying makes zoom cumulative across scale events, and the product stays within
            // minScale and maxScale.
            scaleFactor = max(minScale, min(scaleFactor, maxScale))
            invalidate()
            return true
        }
    }

    private fun log(action: Int): String {
        val sAction = when (action) {
            MotionEvent.ACTION_DOWN -> "ACTION_DOWN"
            MotionEvent.ACTION_MOVE -> "ACTION_MOVE"
            MotionEvent.ACTION_CANCEL -> "ACTION_CANCEL"
            MotionEvent.ACTION_UP -> "ACTION_UP"
            MotionEvent.ACTION_OUTSIDE -> "ACTION_OUTSIDE"
            MotionEvent.ACTION_POINTER_DOWN -> "ACTION_POINTER_DOWN"
            MotionEvent.ACTION_POINTER_UP -> "ACTION_POINTER_UP"
            else -> "action: $action"
        }
        return sAction
    }

    private data class PixelPoint(val x: Int, val y: Int)

    enum class TouchState {
        SCROLLING,
        DEFAULT,
        ZOOM,
    }
}
