/*
 * Builds an alert dialog whose content comes from the fragment arguments, read under the companion
 * keys. A custom header is tinted with a theme colour and shows a monster image, both looked up by
 * name from a colour id. The buttons call the onPositiveAction and onNegativeAction properties,
 * which callers assign after creating the fragment.
 */
package com.bramerex.ui.commons.dialogs

import akme.getColorByName
import akme.getDrawableIdByName
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bramerex.R

class BrameRexDialog : DialogStateLossFragment() {

    /**
     * Inflated on first use from the activity's inflater. It is null when no activity is attached,
     * and then the dialog has no custom title.
     */
    private val layout by lazy {
        val inflater: LayoutInflater? = activity?.layoutInflater
        inflater?.inflate(R.layout.header_kids_launcher_dialog, null)
    }

    /**
     * These callbacks are plain properties, not arguments. They default to doing nothing, so a
     * button with no handler set just closes the dialog.
     */
    var onPositiveAction: () -> Unit = {}
    var onNegativeAction: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Every argument has a fallback. The colour id falls back to 0, the text to empty, the
        // button labels to the ok and cancel strings, and the cancel button is shown unless it is
        // turned off.
        val colorId = arguments?.getInt(colorDialogKey, 0)
                ?: 0
        val message = arguments?.getString(messageDialogKey, null)
                ?: ""
        val title = arguments?.getString(titleDialogKey, null)
                ?: ""
        val okTitle = arguments?.getString(okDialogKey, null)
                ?: getString(R.string.ok)
        val cancelTitle = arguments?.getString(cancelDialogKey, null)
                ?: getString(R.string.cancel)
        val showCancel = arguments?.getBoolean(showCancelDialogKey, true) ?: true

        layout?.let {
            val header: FrameLayout = it.findViewById(R.id.kl_dialog_header)
            // The resource names are built from the colour id, so with id 2 they become
            // "colorTheme2" and "monster_2". A matching colour and drawable must exist for every
            // id passed in.
            header.setBackgroundColor(resources.getColorByName("colorTheme$colorId"))
            val monster: ImageView = it.findViewById(R.id.kl_dialog_monster)
            monster.setImageResource(resources.getDrawableIdByName("monster_$colorId"))
            val titleTv: TextView = it.findViewById(R.id.kl_dialog_title)
            titleTv.text = title
        }

        val builder = AlertDialog.Builder(activity)
        builder.setCustomTitle(layout)
        builder.setMessage(message)
        builder.setPositiveButton(okTitle) { _: DialogInterface, _: Int -> onPositiveAction() }
        // When showCancel is false, the dialog has no negative button, and onNegativeAction is
        // never called from a button.
        if (showCancel) {
            builder.setNegativeButton(cancelTitle) { _: DialogInterface, _: Int -> onNegativeAction() }
        }

        return builder.create()
    }

    companion object {
        const val colorDialogKey = "colorDialogKey"
        const val messageDialogKey = "messageDialogKey"
        const val titleDialogKey = "titleDialogKey"
        const val okDialogKey = "okDialogKey"
        const val cancelDialogKey = "cancelDialogKey"
        const val showCancelDialogKey = "showCancelDialogKey"
    }

}
