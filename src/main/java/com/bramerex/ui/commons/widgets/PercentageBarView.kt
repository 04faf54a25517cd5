/*
 * Draws a horizontal bar: a light gray background with a primary-colored rectangle over it from
 * the left edge, whose width follows the percentage passed to setPercentage.
 */
package com.bramerex.ui.commons.widgets

import akme.getCompatColor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.bramerex.R

class PercentageBarView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {

    private var percentage: Int = 0

    private val foregroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        foregroundPaint.color = resources.getCompatColor(R.color.colorPrimary)
    }

    fun setPercentage(p: Int) {
        percentage = p
        // Asks for a redraw so the new value shows.
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            it.drawColor(Color.LTGRAY)

            // Integer math multiplies before dividing, so 40% of a 250 px view gives 40 * 250 /
            // 100 = 100 px.
            it.drawRect(0f, 0f, (percentage * it.width / 100).toFloat(), it.height.toFloat(), foregroundPaint)
        }
    }
}
