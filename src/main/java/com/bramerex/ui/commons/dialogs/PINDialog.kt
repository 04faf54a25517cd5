/*
 * Shows a PIN entry pad inside an alert dialog. A correct PIN runs onPinValidated and then closes
 * the dialog, while a wrong one clears the pad for another try. The callback should be assigned
 * before the user can confirm, because by default it does nothing.
 */
package com.bramerex.ui.commons.dialogs

import akme.toPx

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bramerex.R
import com.bramerex.ui.commons.widgets.PinView

class PINDialog : DialogStateLossFragment() {

    /**
     * Runs only after the PIN view reports a valid entry, and before the dialog is dismissed.
     */
    var onPinValidated: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val padding = resources.toPx(16f)
        // If the fragment has no context yet, content is null and the dialog gets no custom view.
        val content = context?.let { context ->

            val root = FrameLayout(context)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The padding is used only as top and bottom margins, so the pad is centred
                // horizontally with no side gaps.
                setMargins(0, padding, 0, padding)
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val pinView = PinView(context).apply {
                setDark()
                setOnOkClick { isValid ->
                    if (isValid) {
                        // The callback runs before dismiss, so it executes while the dialog is
                        // still showing.
                        onPinValidated()
                        dismiss()
                    } else {
                        reset()
                    }
                }
            }

            root.addView(pinView, lp)
            root
        }

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
        builder.setView(content)
        // The empty listener still lets the button close the dialog without calling
        // onPinValidated.
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        return builder.create()
    }

}
