/*
 * Shows the group names passed in the arguments as a checklist, with boxes ticked from the
 * matching boolean array, and edits a local copy of those flags as the user taps. OK hands the
 * whole flag list to onChangeItems. Neutral calls onUsePreferences, and Cancel does nothing. Both
 * callbacks default to no-ops and are plain fields, so the host must assign them on each instance
 * it shows.
 */
package com.bramerex.ui.launcher.dialog

import akme.toPx
import akme.toast
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class SelectGroupsTodayDialog : DialogStateLossFragment() {

    companion object {
        const val keyGroups = "key_groups"
        const val keySelected = "key_selected"
    }

    /**
     * Gets a new list with one flag per group, in the same order as the keyGroups array.
     */
    var onChangeItems: (List<Boolean>) -> Unit = {}

    var onUsePreferences: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)

        // If either argument is missing, an empty list is used, so a dialog with no arguments
        // shows no items.
        val groups = arguments?.getStringArray(keyGroups)?.toList() ?: listOf()
        // Must hold at least as many entries as keyGroups, or the tap handler's index write goes
        // past its end.
        val selected = (arguments?.getBooleanArray(keySelected)?.toMutableList()
            ?: mutableListOf())

        val padding = resources.toPx(8f)
        val titleTextView = TextView(context).apply {
            setText(R.string.groups_pref_by_day)
            setPadding(padding, padding, padding, padding)
        }

        alertDialogBuilder
            .setTitle(R.string.groups)
            .setView(titleTextView)
            .setMultiChoiceItems(
                groups.toTypedArray(),
                selected.toBooleanArray()
            ) { _, which, isChecked ->
                selected[which] = isChecked
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                if (!selected.any { it }) {
                    // This only warns the user; an all-false list is still passed on below.
                    context?.toast(R.string.groups_default_required)
                }
                onChangeItems(selected.toList())
            }
            .setNegativeButton(R.string.cancel) { _, _ ->

            }
            .setNeutralButton(R.string.groups_use_preferences) { _, _ ->
                onUsePreferences()
            }

        return alertDialogBuilder.create()
    }
}
