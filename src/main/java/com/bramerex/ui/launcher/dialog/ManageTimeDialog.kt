/*
 * Lets the user step a minute count up or down by ten with minus and plus icons, then reports the
 * choice through one of three callbacks. The count is a local var shared by the click listeners
 * and reloadMinutes, which redraws the number and its color after each change.
 */
package com.bramerex.ui.launcher.dialog

import akme.getCompatColor
import akme.getCompatVectorDrawable
import akme.toPx
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class ManageTimeDialog : DialogStateLossFragment() {

    /**
     * All three callbacks default to no-ops and are not kept in saved state, so the host sets them
     * before showing the dialog.
     */
    var onMinutesListener: (Int) -> Unit = { }
    var onResetListener: () -> Unit = { }
    var onNoLimitListener: () -> Unit = { }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The count restarts at 10 whenever the dialog is built and has no bounds. For example,
        // three taps on minus from 10 give -20.
        var minutes = 10

        val minutesText = TextView(context)
        minutesText.textSize = 34f

        val minuteLabel = TextView(context)
        minuteLabel.textSize = 12f
        minuteLabel.text = getString(R.string.minutes)

        fun reloadMinutes() {
            // Non-negative values get a plus sign, so 0 shows as +0 and 20 as +20. Negative values
            // already carry their minus sign.
            minutesText.text = if (minutes >= 0) ("+" + minutes) else minutes.toString()
            // Only counts above zero use colorTheme2. Zero and below use colorTheme4, so +0 shares
            // the negative color.
            val color = resources.getCompatColor(if (minutes > 0) R.color.colorTheme2 else R.color.colorTheme4)
            minutesText.setTextColor(color)
            minuteLabel.setTextColor(color)
        }

        val buttonSize = resources.toPx(32f)
        val sidePadding = resources.toPx(8f)
        val verticalPadding = resources.toPx(48f)

        val container = LinearLayout(context)
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER
        container.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding)
        val buttonsParams = LayoutParams(buttonSize, buttonSize)

        val decrement = ImageView(context)
        decrement.setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_minus_black_24dp))
        val increment = ImageView(context)
        increment.setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_plus_black_24dp))
        val centeredParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        centeredParams.gravity = Gravity.CENTER_HORIZONTAL

        val minutesCol = LinearLayout(context)
        minutesCol.orientation = LinearLayout.VERTICAL
        minutesCol.gravity = Gravity.CENTER_HORIZONTAL
        minutesCol.minimumWidth = resources.toPx(120f)

        minutesCol.addView(minutesText, centeredParams)
        minutesCol.addView(minuteLabel, centeredParams)
        // This runs before any tap, so the first view already shows +10 in its color.
        reloadMinutes()

        container.addView(decrement, buttonsParams)
        container.addView(minutesCol)
        container.addView(increment, buttonsParams)

        decrement.setOnClickListener {
            minutes -= 10
            reloadMinutes()
        }

        increment.setOnClickListener {
            minutes += 10
            reloadMinutes()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.launcher_menu_item_add_time_title)
               .setView(container)
               .setPositiveButton(R.string.set_minutes) { _, _ -> onMinutesListener(minutes) }
               .setNegativeButton(R.string.reset_minutes) { _, _ -> onResetListener() }
               .setNeutralButton(R.string.no_limit_today) { _, _ -> onNoLimitListener() }

        return builder.create()
    }

}
