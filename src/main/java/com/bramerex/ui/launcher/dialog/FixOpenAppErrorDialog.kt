/*
 * Shows an alert dialog that explains an app failed to open, and hands the positive action to the
 * host through a callback. Cancel only closes the dialog.
 */
package com.bramerex.ui.launcher.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class FixOpenAppErrorDialog : DialogStateLossFragment() {

    /**
     * The host must assign this before the tap, because the default does nothing. As a plain field
     * it is not kept in saved state.
     */
    var onDeleteApp: () -> Unit = { }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.app_open_error_title)
        builder.setMessage(R.string.app_open_error_explain)
                .setPositiveButton(R.string.app_open_error_action) { _, _ ->
                    onDeleteApp()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }

        return builder.create()
    }

}
