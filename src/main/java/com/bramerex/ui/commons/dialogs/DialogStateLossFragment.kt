/*
 * Shows the dialog through a transaction committed with state loss allowed. If an
 * IllegalStateException is thrown, it is caught and the dialog is not shown.
 */
package com.bramerex.ui.commons.dialogs

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class DialogStateLossFragment : DialogFragment() {

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ise: IllegalStateException) {
            // Ignored: the dialog is simply not shown
        }
    }

}
