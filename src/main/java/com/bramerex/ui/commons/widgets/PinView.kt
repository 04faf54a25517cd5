package com.bramerex.ui.commons.widgets

import akme.getPIN
import akme.setPIN
import akme.toPx

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/**
 * Numeric PIN keyboard: a row of dots for the digits typed so far, then the keys 1-9, delete, 0
 * and OK.
 * - ValidatePin: OK reports whether the typed digits equal the stored PIN (getPIN, "0000" until
 *   one is set).
 * - CreatePin: OK stores the typed digits as the new PIN and reports true, or reports false and
 *   stores nothing when fewer than [minLength] digits were typed.
 * A long press on OK clears the typed digits and reports whether there was anything to clear.
 * Every OK press clears the typed digits, whatever the result.
 */
class PinView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var pinType: PinType = PinType.ValidatePin
        set(value) {
            field = value
            reset()
        }

    private var onOkClick: (Boolean) -> Unit = {}
    private var onOkLongClick: (Boolean) -> Unit = {}

    private val entered = StringBuilder()
    private var textColor = Color.WHITE

    private val dots = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }
    private val keys = mutableListOf<Button>()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val dotsParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.toPx(32f))
        addView(dots, dotsParams)

        // Rows of three keys; the last row is delete, 0 and OK.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(DELETE, "0", OK))
            .forEach { row ->
                val rowLayout = LinearLayout(context).apply { orientation = HORIZONTAL }
                row.forEach { label ->
                    val key = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
                        text = label
                        textSize = 22f
                        setTextColor(textColor)
                        when (label) {
                            DELETE -> setOnClickListener { delete() }
                            OK -> {
                                setOnClickListener { ok() }
                                setOnLongClickListener { okLong(); true }
                            }
                            else -> setOnClickListener { type(label) }
                        }
                    }
                    keys += key
                    rowLayout.addView(key, LayoutParams(resources.toPx(72f), resources.toPx(56f)))
                }
                addView(rowLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
        reloadDots()
    }

    fun setOnOkClick(onOkClick: (Boolean) -> Unit) {
        this.onOkClick = onOkClick
    }

    fun setOnOkLongClick(onOkLongClick: (Boolean) -> Unit) {
        this.onOkLongClick = onOkLongClick
    }

    /**
     * Dark keys and dots, for light backgrounds such as dialogs.
     */
    fun setDark() {
        textColor = Color.DKGRAY
        keys.forEach { it.setTextColor(textColor) }
        reloadDots()
    }

    /**
     * Clears the typed digits.
     */
    fun reset() {
        entered.setLength(0)
        reloadDots()
    }

    private fun type(digit: String) {
        if (entered.length < maxLength) {
            entered.append(digit)
            reloadDots()
        }
    }

    private fun delete() {
        if (entered.isNotEmpty()) {
            entered.setLength(entered.length - 1)
            reloadDots()
        }
    }

    private fun ok() {
        val pin = entered.toString()
        val result = when (pinType) {
            PinType.ValidatePin -> pin == context.getPIN()
            PinType.CreatePin -> if (pin.length < minLength) false else {
                context.setPIN(pin)
                true
            }
        }
        reset()
        onOkClick(result)
    }

    private fun okLong() {
        val hadDigits = entered.isNotEmpty()
        reset()
        onOkLongClick(hadDigits)
    }

    // One filled dot per typed digit, and empty dots up to the minimum length.
    private fun reloadDots() {
        dots.removeAllViews()
        val size = resources.toPx(12f)
        val margin = resources.toPx(6f)
        for (i in 0 until maxOf(minLength, entered.length)) {
            val dot = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    if (i < entered.length) setColor(textColor) else setStroke(resources.toPx(2f), textColor)
                }
            }
            dots.addView(dot, LayoutParams(size, size).apply { setMargins(margin, 0, margin, 0) })
        }
    }

    companion object {
        const val minLength = 4
        const val maxLength = 8
        private const val DELETE = "←"
        private const val OK = "OK"
    }
}
