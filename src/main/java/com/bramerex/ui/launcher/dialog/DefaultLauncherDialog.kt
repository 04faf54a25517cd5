/*
 * Builds an alert dialog about the default launcher. Its positive button calls setDefaultLauncher
 * on the hosting activity, and cancel only closes the dialog.
 */
package com.bramerex.ui.launcher.dialog

import akme.Akme
import akme.setDefaultLauncher
import akme.upperOrEqualTo24
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class DefaultLauncherDialog : DialogStateLossFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Only the positive button's label depends on Akme.upperOrEqualTo24(). The action is the
        // same either way, and it is skipped if the fragment has no activity when tapped.
        val positiveString = if (Akme.upperOrEqualTo24()) {
            R.string.settings
        } else {
            R.string.set_default
        }
        builder.setTitle(R.string.default_launcher_title)
        builder.setMessage(R.string.default_launcher_message)
               .setPositiveButton(positiveString) { _, _ -> activity?.let { it.setDefaultLauncher() } }
               .setNegativeButton(R.string.cancel) { _, _ -> }

        return builder.create()
    }
}
