/*
 * Abstract ImageView that draws a grid of coloured cells for a pixel puzzle, in one of three modes
 * that the subclass picks through typeView. loadPixelatedImage must run first: it stores the
 * colour strings, the PixelData and the PixelGame, sizes square cells to fit the view and builds
 * the grid lines, and onSizeChanged redoes that sizing once the view has a size. onDraw then
 * scales the canvas by scaleFactor about the view centre, shifts it by the displacements and
 * paints each cell in layers. Subclasses share scaleFactor and the displacements, and
 * scalePercent, derived from them, decides how the grey fill, numbers and grid lines fade into
 * each other.
 */
package com.bramerex.ui.commons.widgets

import akme.toGrayscale
import akme.zipIndex
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView
import com.bramerex.models.PixelData
import com.bramerex.models.PixelGame
import com.bramerex.models.PixelSelection
import kotlin.math.min

abstract class PixelView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    /**
     * Grid line segments for Canvas.drawLines, four floats per segment (x0, y0, x1, y1); null
     * until an image is loaded.
     */
    private var rules: FloatArray? = null

    /**
     * Zoom applied about the view centre; loadPixelatedImage can reset it to minScale.
     */
    protected var scaleFactor = 1f
    /**
     * Side of one square cell in pixels; it stays 0 while the view has no size, which makes every
     * cell rect empty.
     */
    protected var pixelSize = 0
    protected var displacementX = 0F
    protected var displacementY = 0F
    protected var pixelGame: PixelGame? = null
    protected var rows = 0
    protected var columns = 0
    protected var maxScale = 3F
    protected var minScale = 1F
    protected var pixelData: PixelData? = null
    protected abstract val typeView: TypeView

    enum class TypeView {ZOOM, PREVIEW, STATIC}

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintRules = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG)

    private var rect = Rect(0, 0, 0, 0)
    /**
     * One list of colour strings per row, each passed to Color.parseColor; cells equal to "E" are
     * skipped when drawing.
     */
    private var pixelImage = emptyList<List<String>>()

    /**
     * Where scaleFactor sits in its range, as a percentage: with minScale 1 and scaleRange 2, a
     * factor of 1.6 gives 30 and 1.8 gives 40, the two thresholds the draw methods use.
     */
    private val scalePercent
        get() = ((scaleFactor - minScale) * 100) / scaleRange

    init {
        paintText.isAntiAlias = true
        paintText.textSize = resources.displayMetrics.density * 16F
        paintText.color = Color.BLACK
        paintText.textAlign = Paint.Align.CENTER
        paintRules.color = Color.LTGRAY
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (typeView) {
            TypeView.STATIC -> {
                // Centres the image vertically, and only while the displacement is still 0, so a
                // value already set elsewhere is kept: height 800, 50 rows and pixelSize 10 give
                // (800 - 500) / 2 = 150.
                if(displacementY == 0f && pixelSize != 0) {
                    val alturaImagen = pixelImage.size * pixelSize
                    displacementY = ((height - alturaImagen) / 2).toFloat()
                }
                onStaticDraw(canvas)
            }
            TypeView.PREVIEW -> onPreviewDraw(canvas)
            TypeView.ZOOM -> onScaleDraw(canvas)
        }
    }

    private fun paintColorObjectOnCanvas(
        c: Canvas,
        indexRow: Int,
        indexColumn: Int,
        color: String,
        scalePercent: Float
    ) {
        // Idle and wrongly chosen cells get the grayscale of their colour. Solved cells get null
        // here and are left to paintSuccessOnCanvas, as are cells for which pixelGame returns no
        // selection.
        val colorInt = pixelGame?.getSelection(indexRow, indexColumn)?.let {
            when (it) {
                PixelSelection.SuccessSelection -> null
                PixelSelection.IdleSelection -> Color.parseColor(color).toGrayscale()
                PixelSelection.ErrorSelection -> Color.parseColor(color).toGrayscale()
            }
        }
        colorInt?.let {
            paint.color = it
            // Fades the grey fill out between 30 and 40 percent: at 35 it subtracts 127 and leaves
            // 128, and at 40 it reaches 0, so the grey is gone once the numbers are fully shown.
            paint.alpha = when {
                scalePercent >= 30 -> {
                    val alphaSubstract = ((scalePercent - 30) * 255) / 10
                    255 - alphaSubstract.toInt()
                }
                else -> 255
            }
            c.drawRect(rect, paint)
        }
    }

    private fun paintNumberOnCanvas(
        c: Canvas,
        indexRow: Int,
        indexColumn: Int,
        useScaleForColor: Boolean,
        scalePercent: Float
    ) {
        // When fading, alpha rises from 0 at 30 percent to 255 at 40, the mirror of the grey fade
        // in paintColorObjectOnCanvas; the zoom draw passes true only at 30 or above.
        pixelData?.getColor(indexRow, indexColumn)?.let { number ->
            paintText.alpha = if(useScaleForColor && scalePercent < 40) {
                ((scalePercent - 30) * 255 / 10).toInt()
            } else {
                255
            }
            // Colours are stored zero-based but shown starting at 1
            val displayNumber = number + 1
            // A negative stored value gives a number of 0 or less, and no text is drawn.
            if (displayNumber > 0) {
                val text = displayNumber.toString()
                // drawText places text on its baseline, so shifting by half of descent plus ascent
                // centres the glyphs vertically in the cell.
                c.drawText(
                    text,
                    rect.exactCenterX(),
                    rect.exactCenterY() - (paintText.descent() + paintText.ascent()) / 2,
                    paintText
                )
            }
        }
    }

    private fun paintSuccessOnCanvas(
        c: Canvas,
        indexRow: Int,
        indexColumn: Int,
        color: String
    ) {
        // Only solved cells get their real colour at full opacity, drawn after the other layers so
        // it covers any grey fill or number.
        val colorInt = pixelGame?.getSelection(indexRow, indexColumn)?.let {
            when (it) {
                PixelSelection.SuccessSelection -> Color.parseColor(color)
                else -> null
            }
        }
        colorInt?.let {
            paint.color = it
            paint.alpha = 255
            c.drawRect(rect, paint)
        }
    }

    private fun paintRulesOnCanvas(c: Canvas, useScaleForColor: Boolean, scalePercent: Float) {
        // Same fade-in from 30 to 40 percent as the numbers, so the grid appears together with
        // them.
        paintRules.alpha = if (useScaleForColor && scalePercent < 40) {
            ((scalePercent - 30) * 255 / 10).toInt()
        } else {
            255
        }

        rules?.let {
            c.drawLines(it, paintRules)
        }
    }

    private fun onPreviewDraw(canvas: Canvas?) {
        val scalePercent = scalePercent
        canvas?.apply {
            canvas.drawColor(Color.WHITE)
            // save and restore bracket the scale and translate so that they do not carry over into
            // later drawing on the same canvas.
            canvas.save()
            canvas.scale(
                scaleFactor,
                scaleFactor,
                (this@PixelView.width / 2).toFloat(),
                (this@PixelView.height / 2).toFloat()
            )
            canvas.translate(displacementX, displacementY)
            // Each cell's rect is rebuilt from its row and column in unscaled units, and the
            // canvas transform applies zoom and pan; preview shows grey fill and solved colours,
            // with no numbers or grid.
            pixelImage.zipIndex().forEach { (row, rowIndex) ->
                row.zipIndex().forEach { (colValue, colIndex) ->
                    if (colValue != "E") {
                        rect.left = pixelSize * colIndex
                        rect.top = pixelSize * rowIndex
                        rect.right = rect.left + pixelSize
                        rect.bottom = rect.top + pixelSize

                        paintColorObjectOnCanvas(
                            this, rowIndex, colIndex, colValue, scalePercent
                        )
                        paintSuccessOnCanvas(this, rowIndex, colIndex, colValue)
                    }
                }
            }
            canvas.restore()
        }
    }

    private fun onStaticDraw(canvas: Canvas?) {
        val scalePercent = scalePercent
        canvas?.apply {
            canvas.drawColor(Color.WHITE)
            canvas.save()
            canvas.scale(
                scaleFactor,
                scaleFactor,
                (this@PixelView.width / 2).toFloat(),
                (this@PixelView.height / 2).toFloat()
            )
            canvas.translate(displacementX, displacementY)
            pixelImage.zipIndex().forEach { (row, rowIndex) ->
                row.zipIndex().forEach { (colValue, colIndex) ->
                    if (colValue != "E") {
                        rect.left = pixelSize * colIndex
                        rect.top = pixelSize * rowIndex
                        rect.right = rect.left + pixelSize
                        rect.bottom = rect.top + pixelSize
                        // Static mode draws numbers and grid at full opacity whatever the zoom,
                        // and solved cells cover their numbers.
                        paintNumberOnCanvas(this, rowIndex, colIndex, false, scalePercent)
                        paintSuccessOnCanvas(this, rowIndex, colIndex, colValue)
                        paintRulesOnCanvas(this, false, scalePercent)
                    }
                }
            }
            canvas.restore()
        }
    }

    private fun onScaleDraw(canvas: Canvas?) {
        val scalePercent = scalePercent
        canvas?.apply {
            canvas.drawColor(Color.WHITE)
            canvas.save()
            canvas.scale(
                scaleFactor,
                scaleFactor,
                (this@PixelView.width / 2).toFloat(),
                (this@PixelView.height / 2).toFloat()
            )
            canvas.translate(displacementX, displacementY)
            pixelImage.zipIndex().forEach { (row, rowIndex) ->
                row.zipIndex().forEach { (colValue, colIndex) ->
                    if (colValue != "E") {
                        rect.left = pixelSize * colIndex
                        rect.top = pixelSize * rowIndex
                        rect.right = rect.left + pixelSize
                        rect.bottom = rect.top + pixelSize

                        // Layers by zoom: below 30 percent only the grey fill; from 30 to under 40
                        // the grey fades out while numbers and grid fade in; from 40 only numbers
                        // and grid. The solved colour is drawn in every case.
                        if (scalePercent < 40) {
                            paintColorObjectOnCanvas(this, rowIndex, colIndex, colValue, scalePercent)
                        }
                        if(scalePercent >= 30) {
                            paintNumberOnCanvas(this, rowIndex, colIndex, true, scalePercent)
                        }
                        paintSuccessOnCanvas(this, rowIndex, colIndex, colValue)
                        if(scalePercent >= 30) {
                            paintRulesOnCanvas(this, true, scalePercent)
                        }
                    }
                }
            }
            canvas.restore()
        }
    }

    fun loadPixelatedImage(
        pd: PixelData,
        pg: PixelGame,
        recalculateScale: Boolean,
    ) {
        // Needs at least one row, because the size of the first row sets columns.
        this.pixelImage = pd.convertListToString()
        this.pixelData = pd
        this.pixelGame = pg
        this.rows = this.pixelImage.size
        this.columns = this.pixelImage[0].size

        // With maxSize 40, an image of 80 columns and 60 rows gives min(2, 1.5) = 1.5, so zoom
        // runs from 1.5 to 3.5 and starts fully zoomed out.
        if (recalculateScale) {
            val maxSize = 40

            val scaleSize = min(columns / maxSize.toFloat(), rows / maxSize.toFloat())
            minScale = scaleSize
            maxScale = (scaleRange + minScale)

            scaleFactor = minScale
        }

        // Integer division, and the smaller of the two fits keeps cells square: a 400 by 600 view
        // with 80 columns and 60 rows gives min(5, 10) = 5. Before layout, width and height are 0,
        // so pixelSize stays 0 until onSizeChanged.
        val alturaRectangulo = height / rows
        val anchoRectangulo = width / columns
        pixelSize = if (alturaRectangulo > anchoRectangulo) anchoRectangulo else alturaRectangulo

        // Builds only the interior lines: with 3 rows there are lines at y = pixelSize and 2 *
        // pixelSize, each as wide as the view, and the vertical lines likewise run the full
        // height.
        val rulesHorizontal = (1 until rows).flatMap { fila ->
            listOf(
                0F, (fila * pixelSize).toFloat(), this.width.toFloat(), (fila * pixelSize).toFloat()
            )
        }.toFloatArray()

        val rulesVertical = (1 until columns).flatMap { fila ->
            listOf(
                ((fila) * pixelSize).toFloat(),
                0F,
                ((fila) * pixelSize).toFloat(),
                this.height.toFloat()
            )
        }.toFloatArray()

        this.rules = rulesHorizontal + rulesVertical
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Skipped until an image is loaded, which also keeps rows and columns off zero as
        // divisors; otherwise it repeats the cell sizing and grid building of loadPixelatedImage
        // for the new size.
        if (this.rows > 0 && this.columns > 0) {
            val alturaRectangulo = h / this.rows
            val anchoRectangulo = w / this.columns
            pixelSize = if (alturaRectangulo > anchoRectangulo) anchoRectangulo else alturaRectangulo

            val rulesHorizontal = (1 until rows).flatMap { fila ->
                listOf(
                    0F,
                    (fila * pixelSize).toFloat(),
                    this.width.toFloat(),
                    (fila * pixelSize).toFloat()
                )
            }.toFloatArray()

            val rulesVertical = (1 until columns).flatMap { fila ->
                listOf(
                    ((fila) * pixelSize).toFloat(),
                    0F,
                    ((fila) * pixelSize).toFloat(),
                    this.height.toFloat()
                )
            }.toFloatArray()

            this.rules = rulesHorizontal + rulesVertical
        }
    }

    companion object {
        /**
         * Width of the zoom range: maxScale is set to minScale plus this value, and scalePercent
         * divides by it.
         */
        val scaleRange = 2F
    }

}
