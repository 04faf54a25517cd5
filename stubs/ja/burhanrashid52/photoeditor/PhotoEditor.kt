// Stand-in for PhotoEditor (ja.burhanrashid52.photoeditor.PhotoEditor, not served): edits a
// PhotoEditorView: brush and eraser on its overlay, texts, emojis and images placed on top (dragged
// with one finger, texts pinch-scaled when enabled), a colour-matrix filter on the source photo,
// undo/redo, and the whole view saved as a Bitmap. Only the members the project calls.
package ja.burhanrashid52.photoeditor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class PhotoEditor private constructor(builder: Builder) {

    class Builder(internal val context: Context, internal val photoEditorView: PhotoEditorView) {
        internal var pinchTextScalable = true

        fun setPinchTextScalable(pinchTextScalable: Boolean): Builder = apply { this.pinchTextScalable = pinchTextScalable }

        fun build(): PhotoEditor = PhotoEditor(this)
    }

    private val context = builder.context
    private val parentView = builder.photoEditorView
    private val brushDrawingView = builder.photoEditorView.brushDrawingView
    private val pinchTextScalable = builder.pinchTextScalable

    private var listener: OnPhotoEditorListener? = null

    /** Placed views and finished brush strokes, oldest first. */
    private val added = mutableListOf<Any>()
    private val redoList = mutableListOf<Any>()
    private val viewTypes = mutableMapOf<View, ViewType>()

    init {
        brushDrawingView.onStrokeAdded = { stroke ->
            added.add(stroke)
            redoList.clear()
            listener?.onAddViewListener(ViewType.BRUSH_DRAWING, added.size)
        }
        brushDrawingView.onTouchStart = { listener?.onStartViewChangeListener(ViewType.BRUSH_DRAWING) }
        brushDrawingView.onTouchStop = { listener?.onStopViewChangeListener(ViewType.BRUSH_DRAWING) }
    }

    fun setOnPhotoEditorListener(onPhotoEditorListener: OnPhotoEditorListener) {
        listener = onPhotoEditorListener
    }

    /***** Brush *****/
    fun setBrushDrawingMode(brushDrawingMode: Boolean) {
        brushDrawingView.drawingEnabled = brushDrawingMode
        brushDrawingView.eraser = false
    }

    fun brushEraser() {
        brushDrawingView.drawingEnabled = true
        brushDrawingView.eraser = true
    }

    fun setBrushColor(color: Int) {
        brushDrawingView.brushColor = color
    }

    /** [opacity] from 0 (invisible) to 100 (opaque). */
    fun setOpacity(opacity: Int) {
        // Values outside 0..100 are clamped here, while the library only marks the range and turns
        // the value into an alpha without clamping it.
        brushDrawingView.opacity = opacity.coerceIn(0, 100)
    }

    fun setBrushSize(size: Float) {
        brushDrawingView.brushSize = size
    }

    /***** Texts, emojis, images *****/
    fun addText(text: String?, colorCodeTextView: Int) {
        // This is a bare TextView. The library wraps each placed view in a frame with a close
        // button, but here a placed view can be taken off only by undo.
        val textView = TextView(context).apply {
            this.text = text
            setTextColor(colorCodeTextView)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            gravity = Gravity.CENTER
        }
        addToEditor(textView, ViewType.TEXT)
    }

    /** Changes a text placed by addText: [view] is the one given to onEditTextChangeListener. */
    fun editText(view: View?, inputText: String?, colorCode: Int) {
        (view as? TextView)?.let {
            it.text = inputText
            it.setTextColor(colorCode)
        }
    }

    fun addEmoji(emojiName: String?) {
        val emojiView = TextView(context).apply {
            text = emojiName
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 56f)
            gravity = Gravity.CENTER
        }
        addToEditor(emojiView, ViewType.EMOJI)
    }

    fun addImage(desiredImage: Bitmap?) {
        val imageView = ImageView(context).apply { setImageBitmap(desiredImage) }
        addToEditor(imageView, ViewType.IMAGE)
    }

    private fun addToEditor(view: View, viewType: ViewType) {
        viewTypes[view] = viewType
        view.setOnTouchListener(MoveListener(viewType))
        // Placing a view ends brush drawing, so the new view can be moved at once.
        brushDrawingView.drawingEnabled = false
        parentView.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        added.add(view)
        redoList.clear()
        listener?.onAddViewListener(viewType, added.size)
    }

    /***** History *****/
    /** False when there is nothing to undo. */
    fun undo(): Boolean {
        if (added.isEmpty()) return false
        val last = added.removeAt(added.size - 1)
        redoList.add(last)
        val viewType = when (last) {
            is View -> { parentView.removeView(last); viewTypes.getValue(last) }
            else -> { brushDrawingView.removeStroke(last as BrushDrawingView.Stroke); ViewType.BRUSH_DRAWING }
        }
        listener?.onRemoveViewListener(added.size)
        listener?.onRemoveViewListener(viewType, added.size)
        return true
    }

    /** False when there is nothing to redo. */
    fun redo(): Boolean {
        if (redoList.isEmpty()) return false
        val last = redoList.removeAt(redoList.size - 1)
        added.add(last)
        val viewType = when (last) {
            is View -> { parentView.addView(last); viewTypes.getValue(last) }
            else -> { brushDrawingView.restoreStroke(last as BrushDrawingView.Stroke); ViewType.BRUSH_DRAWING }
        }
        listener?.onAddViewListener(viewType, added.size)
        return true
    }

    /** True when nothing was placed or drawn (and nothing is left to redo). */
    val isCacheEmpty: Boolean
        get() = added.isEmpty() && redoList.isEmpty()

    /***** Filter *****/
    fun setFilterEffect(filterType: PhotoFilter) {
        // Each filter is approximated by one colour matrix on the source image view. The library
        // renders its filters as OpenGL media effects instead.
        parentView.source.colorFilter = when (filterType) {
            PhotoFilter.NONE -> null
            else -> ColorMatrixColorFilter(colorMatrix(filterType))
        }
    }

    private fun colorMatrix(filter: PhotoFilter): ColorMatrix = when (filter) {
        PhotoFilter.NONE -> ColorMatrix()
        PhotoFilter.GRAY_SCALE -> ColorMatrix().apply { setSaturation(0f) }
        PhotoFilter.BLACK_WHITE -> ColorMatrix().apply {
            setSaturation(0f)
            // Strong contrast around the middle grey.
            postConcat(ColorMatrix(floatArrayOf(
                3f, 0f, 0f, 0f, -255f,
                0f, 3f, 0f, 0f, -255f,
                0f, 0f, 3f, 0f, -255f,
                0f, 0f, 0f, 1f, 0f)))
        }
        PhotoFilter.SEPIA -> ColorMatrix().apply {
            setSaturation(0f)
            postConcat(ColorMatrix().apply { setScale(1f, 0.95f, 0.82f, 1f) })
        }
        PhotoFilter.NEGATIVE -> ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f))
        PhotoFilter.BRIGHTNESS -> ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, 50f,
            0f, 1f, 0f, 0f, 50f,
            0f, 0f, 1f, 0f, 50f,
            0f, 0f, 0f, 1f, 0f))
        PhotoFilter.CONTRAST -> ColorMatrix(floatArrayOf(
            1.5f, 0f, 0f, 0f, -64f,
            0f, 1.5f, 0f, 0f, -64f,
            0f, 0f, 1.5f, 0f, -64f,
            0f, 0f, 0f, 1f, 0f))
        PhotoFilter.SATURATE -> ColorMatrix().apply { setSaturation(2f) }
        PhotoFilter.TEMPERATURE -> ColorMatrix().apply { setScale(1.15f, 1f, 0.85f, 1f) }
        PhotoFilter.TINT -> ColorMatrix().apply { setScale(1f, 0.85f, 1.15f, 1f) }
    }

    /***** Save *****/
    /** Draws the photo with everything on it into a Bitmap of the editor view's size. */
    fun saveAsBitmap(onSaveBitmap: OnSaveBitmap) {
        parentView.post {
            try {
                val bitmap = Bitmap.createBitmap(parentView.width, parentView.height, Bitmap.Config.ARGB_8888)
                parentView.draw(Canvas(bitmap))
                onSaveBitmap.onBitmapReady(bitmap)
            } catch (e: Exception) {
                onSaveBitmap.onFailure(e)
            }
        }
    }

    /**
     * One finger drags a placed view; a tap on a text reports it for editing; two fingers scale a
     * text when pinch scaling is on.
     */
    private inner class MoveListener(private val viewType: ViewType) : View.OnTouchListener {
        private var lastX = 0f
        private var lastY = 0f
        private var moved = false
        private var startSpan = 0f
        private var startScale = 1f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    moved = false
                    listener?.onStartViewChangeListener(viewType)
                }
                // Only texts scale with two fingers, and nothing rotates. In the library, images
                // and emojis always pinch-scale, and placed views also rotate.
                MotionEvent.ACTION_POINTER_DOWN -> if (pinchTextScalable && viewType == ViewType.TEXT && event.pointerCount == 2) {
                    startSpan = span(event)
                    startScale = view.scaleX
                    moved = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 2 && startSpan > 0f) {
                        val scale = (startScale * span(event) / startSpan).coerceIn(0.5f, 5f)
                        view.scaleX = scale
                        view.scaleY = scale
                    } else if (event.pointerCount == 1) {
                        val dx = event.rawX - lastX
                        val dy = event.rawY - lastY
                        if (Math.abs(dx) + Math.abs(dy) > 4f) moved = true
                        view.translationX += dx
                        view.translationY += dy
                        lastX = event.rawX
                        lastY = event.rawY
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> startSpan = 0f
                MotionEvent.ACTION_UP -> {
                    startSpan = 0f
                    listener?.onStopViewChangeListener(viewType)
                    if (!moved && viewType == ViewType.TEXT && view is TextView) {
                        listener?.onEditTextChangeListener(view, view.text.toString(), view.currentTextColor)
                    }
                }
            }
            return true
        }

        private fun span(event: MotionEvent): Float =
            Math.hypot((event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()).toFloat()
    }
}
