/*
 * Shows a dialog with a text field, prefilled with the string passed under keyName in the
 * arguments. OK hands the typed text to onDismiss, and Cancel closes without calling it.
 */
package com.bramerex.ui.preferences.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.widget.EditText
import com.bramerex.R

class UpdateVideoNameDialog: DialogFragment() {

    companion object {
        const val keyName = "key_name"
    }

    /**
     * Not kept across fragment recreation, so after a configuration change the default no-op runs
     * unless the caller sets it again.
     */
    var onDismiss: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val input = EditText(activity)

        arguments?.getString(keyName)?.let { input.setText(it) }

        builder.setTitle(R.string.change_name)
        builder.setView(input)

        builder.setPositiveButton(R.string.ok
        ) { _, _ ->
            onDismiss(input.text.toString())
            dismiss()
        }
        builder.setNegativeButton(R.string.cancel
        ) { _, _ -> dismiss() }

        return builder.create()
    }
}
