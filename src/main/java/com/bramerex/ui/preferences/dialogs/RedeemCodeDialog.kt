/*
 * Shows an alert dialog with one text field and passes the entered text, unchanged, to okAction
 * when OK is pressed.
 */
package com.bramerex.ui.preferences.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.bramerex.R

class RedeemCodeDialog : DialogFragment() {
    /**
     * Defaults to a no-op, and a recreated instance starts with that default again, so callers
     * must reassign it.
     */
    var okAction: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        with(builder) {
            setTitle("Set Code")
            val input = EditText(activity)
            setView(input)
            setPositiveButton(R.string.ok) { _, _ -> okAction(input.text.toString()) }
            setNegativeButton(R.string.delete) { _, _ -> }
        }
        return builder.create()
    }
}
