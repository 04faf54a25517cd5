/*
 * Shows a multi-choice list of group names with initial checked states, both read from the
 * arguments. The edited states are reported through onChangeItems only on OK.
 */
package com.bramerex.ui.preferences.dialogs

import akme.toPx

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView

import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class SelectedGroupsDialog : DialogStateLossFragment() {
    var onChangeItems: (List<Boolean>) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val groups = arguments?.getStringArray(keyGroups)?.toList() ?: listOf()
        // Missing arguments give empty lists. selected is a mutable copy, so clicks update it by
        // item index without touching the arguments.
        val selected = arguments?.getBooleanArray(keySelected)?.toMutableList() ?: mutableListOf()

        val padding = resources.toPx(8f)
        val infoView = TextView(context).apply {
            setText(R.string.groups_default_required)
            setPadding(padding, padding, padding, padding)
        }

        with(builder) {
            setTitle(R.string.groups)
            setView(infoView)
            setMultiChoiceItems(groups.toTypedArray(), selected.toBooleanArray()) { _, which, isChecked ->
                selected[which] = isChecked
            }
            // Passes a copy. Cancel or any other dismissal sends nothing, discarding the edits.
            setPositiveButton(R.string.ok) { _, _ -> onChangeItems(selected.toList()) }
            setNegativeButton(R.string.cancel) { _, _ -> }
        }
        return builder.create()
    }

    companion object {
        /**
         * The two arrays are read by index together, so position i under keySelected belongs to
         * group i.
         */
        const val keyGroups = "key_groups"
        const val keySelected = "key_selected"
    }
}
