/*
 * Shows a two-line price tile inside a rounded outline: a small upper label naming the purchase
 * period, and the price text below it. setColor, setChecked and setPrice each store their state
 * and call updateUi, which rebuilds the background and relabels both lines. The outline and text
 * use the theme colour only while the tile is checked, and light grey otherwise. Until setPrice
 * supplies a KidPurchase that the when matches, both lines stay blank.
 */
package com.bramerex.ui.commons.widgets

import akme.getThemeColor
import akme.toPx

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R
import com.bramerex.models.KidPurchase

class PurchasePriceView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var corners: Float = 0f
    private var checked: Boolean = false
    private var color: Int = 0
    private val top: TextView
    private val bottom: TextView
    private var purchasedState: KidPurchase? = null
    private var price: String = ""

    init {
        corners = resources.toPx(8f).toFloat()

        orientation = VERTICAL
        // One shared params object centres each line horizontally in the vertical stack.
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        top = TextView(context).apply {
            textSize = 11f
        }
        bottom = TextView(context).apply {
            textSize = 12f
        }
        addView(top, params)
        addView(bottom, params)
    }

    fun setColor(c: Int) {
        color = c
        updateUi()
    }

    fun setChecked(c: Boolean) {
        checked = c
        updateUi()
    }

    fun setPrice(p: String, ps: KidPurchase) {
        purchasedState = ps
        price = p
        updateUi()
    }

    private fun updateUi() {
        val resources = resources
        // For example, with checked false the stored colour is ignored, and both lines and the
        // stroke are light grey.
        val themeColor = if (checked) resources.getThemeColor(color) else Color.LTGRAY
        val shape = getShapeBackground()

        top.setTextColor(themeColor)
        bottom.setTextColor(themeColor)
        // The fill is transparent, so only the stroke outlines the tile.
        shape.setColor(Color.TRANSPARENT)
        shape.setStroke(resources.toPx(1f), themeColor)
        bottom.text = price

        when (purchasedState) {
            // LocalPurchase and RemoteForeverPurchase both show the same label.
            KidPurchase.LocalPurchase -> top.text = resources.getString(R.string.forever)
            KidPurchase.RemoteMonthlyPurchase -> top.text = resources.getString(R.string.monthly)
            KidPurchase.RemoteThreeMonthlyPurchase -> top.text = resources.getString(R.string.three_monthly)
            KidPurchase.RemoteSixMonthlyPurchase -> top.text = resources.getString(R.string.six_monthly)
            KidPurchase.RemoteForeverPurchase -> top.text = resources.getString(R.string.forever)
            else -> {
                // This branch covers the null state before setPrice and any other value; the price
                // that was just written to bottom is blanked again here.
                top.text = ""
                bottom.text = ""
            }
        }
        background = shape
    }

    private fun getShapeBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = FloatArray(8).apply {
                fill(corners)
            }
        }
    }
}
