// Stand-in for DrawView (com.byox.drawview.views.DrawView, not served): a drawing canvas that
// keeps the finger's strokes with the current tool, colour, width and alpha, an eraser, undo/redo,
// a background image, optional pinch zoom and a capture to Bitmap. Only the members the project calls.
package com.byox.drawview.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.byox.drawview.enums.BackgroundScale
import com.byox.drawview.enums.BackgroundType
import com.byox.drawview.enums.DrawingCapture
import com.byox.drawview.enums.DrawingMode
import com.byox.drawview.enums.DrawingTool
import java.io.File

class DrawView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** One finished (or in-progress) stroke, with the settings it was drawn with. */
    private class Stroke(
        val mode: DrawingMode, val tool: DrawingTool, val color: Int, val alpha: Int, val width: Float,
        val startX: Float, val startY: Float
    ) {
        val path = Path().apply { moveTo(startX, startY) }
        var endX = startX
        var endY = startY
    }

    private var drawColor = 0xFF000000.toInt()
    private var drawAlpha = 255
    private var drawWidth = 3f
    private var drawingMode = DrawingMode.DRAW
    private var drawingTool = DrawingTool.PEN
    private var zoomEnabled = false

    private val strokes = mutableListOf<Stroke>()
    private val undone = mutableListOf<Stroke>()
    private var current: Stroke? = null

    private var background: Bitmap? = null
    private var backgroundScale = BackgroundScale.CENTER_INSIDE

    // Zoom: view coordinates = drawing coordinates * scale + (translateX, translateY)
    private var scale = 1f
    private var translateX = 0f
    private var translateY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            val factor = newScale / scale
            translateX = detector.focusX - (detector.focusX - translateX) * factor
            translateY = detector.focusY - (detector.focusY - translateY) * factor
            scale = newScale
            if (scale == 1f) {
                translateX = 0f
                translateY = 0f
            }
            invalidate()
            return true
        }
    })

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /***** Settings *****/
    fun setDrawColor(color: Int): DrawView = apply { drawColor = color }

    fun setDrawAlpha(alpha: Int): DrawView = apply { drawAlpha = alpha.coerceIn(0, 255) }

    fun getDrawAlpha(): Int = drawAlpha

    fun setDrawWidth(width: Int): DrawView = apply { drawWidth = width.toFloat() }

    fun setDrawingMode(mode: DrawingMode): DrawView = apply { drawingMode = mode }

    fun setDrawingTool(tool: DrawingTool): DrawView = apply { drawingTool = tool }

    /** With zoom on, two fingers pinch and move the drawing; one finger still draws. */
    fun setZoomEnabled(enabled: Boolean): DrawView = apply {
        zoomEnabled = enabled
        if (!enabled) {
            scale = 1f
            translateX = 0f
            translateY = 0f
            invalidate()
        }
    }

    /** [image] is a File (BackgroundType.FILE) or a Bitmap (BackgroundType.BITMAP). */
    fun setBackgroundImage(image: Any, type: BackgroundType, scale: BackgroundScale): DrawView = apply {
        background = when (type) {
            BackgroundType.FILE -> BitmapFactory.decodeFile((image as File).absolutePath)
            BackgroundType.BITMAP -> image as Bitmap
        }
        backgroundScale = scale
        invalidate()
    }

    /***** History *****/
    fun canUndo(): Boolean = strokes.isNotEmpty()

    fun canRedo(): Boolean = undone.isNotEmpty()

    fun undo(): Boolean {
        if (strokes.isEmpty()) return false
        undone.add(strokes.removeAt(strokes.size - 1))
        invalidate()
        return true
    }

    fun redo(): Boolean {
        if (undone.isEmpty()) return false
        strokes.add(undone.removeAt(undone.size - 1))
        invalidate()
        return true
    }

    /** Removes every stroke and the history; the background image stays. */
    fun restartDrawing() {
        strokes.clear()
        undone.clear()
        current = null
        invalidate()
    }

    /***** Capture *****/
    /** Element 0 is a Bitmap of the view's size: background image and strokes, unzoomed, on transparent. */
    fun createCapture(capture: DrawingCapture): Array<Any?> = when (capture) {
        DrawingCapture.BITMAP -> {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawContent(Canvas(bitmap))
            arrayOf(bitmap)
        }
    }

    /***** Drawing *****/
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)
        drawContent(canvas)
        canvas.restore()
    }

    private fun drawContent(canvas: Canvas) {
        background?.let { drawBackground(canvas, it) }
        // Strokes go into their own layer, so the eraser clears strokes but not the background.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        strokes.forEach { drawStroke(canvas, it) }
        current?.let { drawStroke(canvas, it) }
        canvas.restoreToCount(layer)
    }

    private fun drawBackground(canvas: Canvas, image: Bitmap) {
        when (backgroundScale) {
            BackgroundScale.CENTER_INSIDE -> {
                val fit = minOf(1f, width.toFloat() / image.width, height.toFloat() / image.height)
                val matrix = Matrix().apply {
                    postScale(fit, fit)
                    postTranslate((width - image.width * fit) / 2, (height - image.height * fit) / 2)
                }
                canvas.drawBitmap(image, matrix, null)
            }
        }
    }

    private fun drawStroke(canvas: Canvas, stroke: Stroke) {
        paint.strokeWidth = stroke.width
        if (stroke.mode == DrawingMode.ERASER) {
            paint.xfermode = clearMode
            paint.color = 0xFF000000.toInt()
            canvas.drawPath(stroke.path, paint)
            paint.xfermode = null
            return
        }
        paint.color = stroke.color
        paint.alpha = stroke.alpha
        val x0 = stroke.startX
        val y0 = stroke.startY
        val x1 = stroke.endX
        val y1 = stroke.endY
        when (stroke.tool) {
            DrawingTool.PEN -> canvas.drawPath(stroke.path, paint)
            DrawingTool.LINE -> canvas.drawLine(x0, y0, x1, y1, paint)
            DrawingTool.ARROW -> {
                canvas.drawLine(x0, y0, x1, y1, paint)
                val angle = Math.atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())
                val head = 3 * stroke.width + 20
                for (side in listOf(Math.PI * 5 / 6, -Math.PI * 5 / 6)) {
                    canvas.drawLine(x1, y1,
                        x1 + (head * Math.cos(angle + side)).toFloat(),
                        y1 + (head * Math.sin(angle + side)).toFloat(), paint)
                }
            }
            DrawingTool.RECTANGLE -> canvas.drawRect(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1), paint)
            DrawingTool.CIRCLE -> canvas.drawCircle(x0, y0, Math.hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat(), paint)
            DrawingTool.ELLIPSE -> canvas.drawOval(RectF(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1)), paint)
        }
    }

    /***** Touch *****/
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event)
            if (event.pointerCount > 1) {
                // A second finger turns the gesture into a zoom: the stroke being drawn is dropped.
                current = null
                invalidate()
                return true
            }
        }
        val x = (event.x - translateX) / scale
        val y = (event.y - translateY) / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                current = Stroke(drawingMode, drawingTool, drawColor, drawAlpha, drawWidth, x, y)
            }
            MotionEvent.ACTION_MOVE -> current?.let {
                it.path.lineTo(x, y)
                it.endX = x
                it.endY = y
            }
            MotionEvent.ACTION_UP -> current?.let {
                it.path.lineTo(x, y)
                it.endX = x
                it.endY = y
                strokes.add(it)
                undone.clear()
                current = null
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
