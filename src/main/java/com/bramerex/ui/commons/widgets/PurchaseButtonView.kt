/*
 * Draws a rounded-rectangle button whose text, text colour and background show one of three
 * purchase states. setColor and setPurchased each store their value and then rebuild the look
 * through updateUi, so they can be called in any order. Until setPurchased is called, the button
 * shows the loading look.
 */
package com.bramerex.ui.commons.widgets

import akme.getThemeColor
import akme.toPx

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.Button

import com.bramerex.R

class PurchaseButtonView(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    /**
     * Radius for every corner, set once in init before any updateUi call can read it.
     */
    private var corners: Float = 0f
    private var color: Int = 0
    private var purchasedState: PurchasedButtonState = PurchasedButtonState.LoadingState

    init {
        corners = resources.toPx(8f).toFloat()
    }

    fun setColor(c: Int) {
        color = c
        updateUi()
    }

    fun setPurchased(state: PurchasedButtonState) {
        purchasedState = state
        updateUi()
    }

    private fun updateUi() {
        val resources = resources
        val themeColor = resources.getThemeColor(color)
        // A new drawable is built on every update, so a stroke or fill from an earlier state never
        // carries into the next one.
        val shape = getShapeBackground()

        when (purchasedState) {
            PurchasedButtonState.PurchasedState -> {
                setTextColor(Color.WHITE)
                text = resources.getString(R.string.purchased)
                shape.setColor(themeColor)
            }
            PurchasedButtonState.BuyState -> {
                setTextColor(themeColor)
                text = resources.getString(R.string.buy)
                shape.setStroke(resources.toPx(1f), themeColor)
            }
            PurchasedButtonState.LoadingState -> {
                // Only the text is cleared here; the text colour keeps whatever a previous state
                // set, and the stroke turns light grey.
                text = ""
                shape.setStroke(resources.toPx(1f), Color.LTGRAY)
            }
        }
        background = shape
    }

    private fun getShapeBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // GradientDrawable expects eight values, an x and a y radius for each of the four
            // corners, so filling them all with one value gives four equal round corners.
            cornerRadii = FloatArray(8).apply {
                fill(corners)
            }
        }
    }

    sealed class PurchasedButtonState {
        object PurchasedState : PurchasedButtonState()
        object BuyState : PurchasedButtonState()
        object LoadingState : PurchasedButtonState()
    }
}
