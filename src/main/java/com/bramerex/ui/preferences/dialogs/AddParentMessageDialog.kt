/*
 * Shows a dialog where a parent message is typed in and categorised with a spinner, optionally
 * prefilled from the fragment arguments. On the positive button the spinner position becomes
 * either a play state or a message type, and a ParentMessage built from these and the text is
 * passed to onDismiss. Cancelling leaves the callback uncalled, so onDismiss must be set before
 * the dialog is shown.
 */
package com.bramerex.ui.preferences.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.widget.LinearLayoutCompat

import com.bramerex.R
import com.bramerex.models.ParentMessage
import com.bramerex.models.PlayState
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment
import com.bramerex.ui.commons.widgets.TypeMessage

class AddParentMessageDialog : DialogStateLossFragment() {

    /**
     * Argument keys: keyName holds the initial text and keyType the initial spinner position.
     */
    companion object {
        const val keyName = "key_name"
        const val keyType = "key_type"
    }

    /**
     * Called only from the positive button; the default does nothing, so a result is dropped if no
     * callback is set.
     */
    var onDismiss: (ParentMessage) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val linearLayoutCompat = LinearLayoutCompat(activity!!).apply {
            orientation = LinearLayoutCompat.VERTICAL
        }

        val etName = EditText(activity).apply {
            arguments?.getString(keyName)?.let {
                setText(it)
            }
        }

        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(
                activity!!,
                android.R.layout.simple_spinner_dropdown_item,
                this@AddParentMessageDialog.resources.getStringArray(R.array.preferences_parent_messages_types)
            )
            // When arguments exist but lack keyType, Bundle.getInt returns 0, so the first entry
            // is selected.
            arguments?.let {
                setSelection(it.getInt(keyType))
            }
        }

        linearLayoutCompat.addView(etName)
        linearLayoutCompat.addView(spinner)

        builder
            .setTitle(getString(R.string.preferences_only_parent_messages_title))
            .setView(linearLayoutCompat)
            .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                val playState = when (spinner.selectedItemPosition) {
                    // Positions follow the order of the string array, so reordering it changes
                    // what each entry maps to; positions 0 to 4 give a play state, any other gives
                    // null.
                    0 -> PlayState.Starting
                    1 -> PlayState.Normal
                    2 -> PlayState.Finishing
                    3 -> PlayState.PlayOver
                    4 -> PlayState.BedTime
                    else -> null
                }
                // Positions 5 to 17 give a message type, so for 0 to 17 exactly one of the two
                // values is non-null; position 7 yields playState null and typeMessage
                // PlayOverTypeMessage.
                val typeMessage = when (spinner.selectedItemPosition) {
                    5 -> TypeMessage.NoPhotosTypeMessage
                    6 -> TypeMessage.NoVideosTypeMessage
                    7 -> TypeMessage.PlayOverTypeMessage
                    8 -> TypeMessage.BedTimeTypeMessage
                    9 -> TypeMessage.Warning10MinutesTypeMessage
                    10 -> TypeMessage.AppNotAllowedTypeMessage
                    11 -> TypeMessage.TimeFinishedTypeMessage
                    12 -> TypeMessage.EatTypeMessage
                    13 -> TypeMessage.PickUpToysTypeMessage
                    14 -> TypeMessage.HomeworkTypeMessage
                    15 -> TypeMessage.ShowerTypeMessage
                    16 -> TypeMessage.TutorTypeMessage
                    17 -> TypeMessage.BreakTypeMessage
                    else -> null
                }
                ParentMessage(
                    message = etName.text.toString(),
                    playState = playState,
                    typeMessage = typeMessage
                ).let {
                    onDismiss(it)
                }
            }
            .setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int -> }

        return builder.create()
    }
}
