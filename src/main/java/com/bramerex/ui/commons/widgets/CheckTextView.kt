/*
 * A bordered text chip whose text and stroke take the chosen color when checked and light gray
 * otherwise. Setting isCheck, setting color and calling setMessage all end in reloadColor, so any
 * state change redraws the chip at once.
 */
package com.bramerex.ui.commons.widgets

import akme.getCompatColor
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.TextView
import com.bramerex.R

class CheckTextView
constructor(context: Context, attrs: AttributeSet?
) : TextView(context, attrs, R.attr.checkTextItemStyle) {

    var isCheck: Boolean = false
        set(value) {
            field = value
            reloadColor()
        }

    var color: Int = resources.getCompatColor(R.color.colorPrimary)
        set(value) {
            field = value
            reloadColor()
        }

    init {
        // Text is read from CheckTextItemView only when attrs is given. Views built in code with
        // null attrs get no background until a setter or setMessage runs.
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.CheckTextItemView, R.attr.checkTextItemStyle, 0)
            val message = a.getString(0)
            a.recycle()
            setText(message)
            isCheck = false
        }
    }

    fun setMessage(message: String) {
        this.setText(message)
        reloadColor()
    }

    // Each call builds a fresh GradientDrawable with a 2 px stroke in the same color as the text.
    private fun reloadColor() {
        val newColor = if (isCheck) color else Color.LTGRAY
        this.setTextColor(newColor)

        val shapeDrawable = GradientDrawable()
        shapeDrawable.shape = GradientDrawable.RECTANGLE
        // The array holds four x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded by 8 px.
        shapeDrawable.cornerRadii = floatArrayOf(8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f)
        shapeDrawable.setStroke(2, newColor)
        this.background = shapeDrawable
    }


}
