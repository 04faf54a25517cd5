// Part of the stand-in for PhotoEditor (ja.burhanrashid52.photoeditor): the brush overlay of
// PhotoEditorView. It draws strokes while drawing is on (as brush or eraser) and lets touches
// through otherwise.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

internal class BrushDrawingView(context: Context) : View(context) {

    internal class Stroke(val path: Path, val paint: Paint)

    var drawingEnabled = false
    var eraser = false
    var brushColor = 0xFF000000.toInt()
    var brushSize = 25f
    /** 0..100 */
    var opacity = 100

    /** Called when a stroke is finished, so PhotoEditor can keep it in its history. */
    var onStrokeAdded: ((Stroke) -> Unit)? = null
    var onTouchStart: (() -> Unit)? = null
    var onTouchStop: (() -> Unit)? = null

    private val strokes = mutableListOf<Stroke>()
    private var current: Stroke? = null

    fun removeStroke(stroke: Stroke) {
        strokes.remove(stroke)
        invalidate()
    }

    fun restoreStroke(stroke: Stroke) {
        strokes.add(stroke)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A layer of its own, so the eraser clears strokes but not the photo below.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        strokes.forEach { canvas.drawPath(it.path, it.paint) }
        current?.let { canvas.drawPath(it.path, it.paint) }
        canvas.restoreToCount(layer)
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = brushSize
        if (eraser) {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            color = brushColor
            alpha = opacity * 255 / 100
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                current = Stroke(Path().apply { moveTo(event.x, event.y) }, newPaint())
                onTouchStart?.invoke()
            }
            MotionEvent.ACTION_MOVE -> current?.path?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> current?.let {
                it.path.lineTo(event.x, event.y)
                strokes.add(it)
                current = null
                onStrokeAdded?.invoke(it)
                onTouchStop?.invoke()
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
