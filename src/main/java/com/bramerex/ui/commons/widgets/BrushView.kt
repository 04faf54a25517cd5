/*
 * Draws a single black horizontal bar whose thickness comes from the style's dimension attribute,
 * centred vertically and inset from both sides by resources.toPx(16f).
 */
package com.bramerex.ui.commons.widgets

import akme.toPx

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.bramerex.R

class BrushView(context: Context, attrs: AttributeSet?) : View(context, attrs, R.attr.brushViewStyle) {

    private var stroke = 0f
    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BrushItemView, R.attr.brushViewStyle, 0)
        stroke = typedArray.getDimensionPixelOffset(0, 0).toFloat()
        typedArray.recycle()

        foregroundPaint.color = Color.BLACK
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Centres the bar: height 48 and stroke 4 give top 22 and bottom 26; with the default
        // stroke of 0 nothing visible is drawn.
        val top = (height - stroke) / 2
        val end = resources.toPx(16f).toFloat()
        canvas?.drawRect(end, top, canvas.width - end, top + stroke, foregroundPaint)
    }

}
