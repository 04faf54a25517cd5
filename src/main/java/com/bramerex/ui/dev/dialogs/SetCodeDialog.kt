/*
 * Shows a one-field dialog whose OK button hands the typed text to setPremCode on the host
 * activity, while the delete button hands it an empty string.
 */
package com.bramerex.ui.dev.dialogs

import akme.setPremCode
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.EditText
import com.bramerex.R

class SetCodeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Set Code")
        val input = EditText(activity)
        builder.setView(input)
        builder
                .setPositiveButton(R.string.ok) { dialog, which ->
                    val activity = activity
                    // The activity is read at click time, so if the fragment has been detached it
                    // is null and setPremCode is not called.
                    activity?.setPremCode(input.text.toString())
                }
                .setNegativeButton(R.string.delete) { dialog, which ->
                    val activity = activity
                    activity?.setPremCode("")
                }
        return builder.create()
    }

}
