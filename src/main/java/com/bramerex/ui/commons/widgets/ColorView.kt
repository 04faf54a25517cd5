/*
 * A circular color swatch that shows either a number or a check icon over a filled oval. checked
 * scales the view between 0.8 and 1 and redraws the oval, with or without a black ring, through
 * setColor. finished swaps the number for a check icon chosen from the stored color's contrast.
 * Both setters reuse the color stored by setColor, so setColor should run before them.
 */
package com.bramerex.ui.commons.widgets

import akme.getCompatVectorDrawable
import akme.getContrastColor
import akme.gone
import akme.toPx
import akme.visible
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bramerex.R
import kotlinx.android.synthetic.main.color_view.view.*

class ColorView(context: Context) : FrameLayout(context) {

    // The view starts at 0.8 scale to match the unchecked look, because the checked setter does
    // not run at construction.
    init {
        LayoutInflater.from(context).inflate(R.layout.color_view, this)
        scaleX = 0.8f
        scaleY = 0.8f
    }

    var checked: Boolean = false
        set(value) {
            field = value
            if (value) {
                scaleX = 1f
                scaleY = 1f
                setColor(color, true)
            }
            else {
                scaleX = 0.8f
                scaleY = 0.8f
                setColor(color, false)
            }
        }

    var finished: Boolean = false
        set(value) {
            field = value
            if (value) {
                check_image.visible()
                color_number.gone()
                // If the stored color's contrast color is black, the black check is used; any
                // other result gives the white one.
                val resource = if (color.getContrastColor() == Color.BLACK) R.drawable.ic_check_black_24dp else R.drawable.ic_check_white_24dp
                check_image.setImageDrawable(resources.getCompatVectorDrawable(resource))
            }
            else {
                check_image.gone()
                color_number.visible()
            }
        }

    var color = Color.WHITE

    // check defaults to false, so a plain call drops the ring even while checked is true.
    fun setColor(color: Int, check: Boolean = false) {
        this.color = color
        val strokeWidth = resources.toPx(4f)
        val drawable = GradientDrawable().apply {
            setColor(color)
            shape = GradientDrawable.OVAL
            if (check) {
                setStroke(strokeWidth, Color.BLACK)
            }
        }
        color_image.background = drawable
        // The number text takes the fill's contrast color, the same value finished uses to pick
        // its icon.
        color_number.setTextColor(color.getContrastColor())
    }

    fun setNumber(number: Int) {
        this.color_number.text = number.toString()
    }


}
