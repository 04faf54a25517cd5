/*
 * Builds an alert dialog holding one text field, prefilled and titled from the fragment arguments,
 * and hands the typed text to onDismiss when OK is pressed.
 */
package com.bramerex.ui.preferences.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class EditTextDialog : DialogStateLossFragment() {
    /**
     * Runs only from the OK button and receives the field's current text; by default it does
     * nothing.
     */
    var onDismiss: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertBuilder = AlertDialog.Builder(activity)

        val inputText = EditText(activity)

        arguments?.getString(keyName)?.apply {
            inputText.setText(this)
        }

        // Without a title argument, the change_name string is used.
        val dialogTitle = arguments?.getString(keyTitle) ?: getString(R.string.change_name)
        alertBuilder.setTitle(dialogTitle)
                .setView(inputText)
                .setPositiveButton(R.string.ok) { _, _ -> onDismiss(inputText.text.toString()) }
                .setNegativeButton(R.string.cancel) { _, _ -> }

        return alertBuilder.create()
    }

    companion object {
        /**
         * Argument keys read in onCreateDialog; a missing name leaves the field empty.
         */
        const val keyName = "key_name"
        const val keyTitle = "key_title"
    }
}
