/*
 * Helpers that show dialogs. The two Context functions build and show a platform AlertDialog at
 * once. The two FragmentActivity functions configure a fragment dialog, through an argument Bundle
 * or a callback property, and show it through supportFragmentManager under a fixed tag. Callbacks
 * run only on the positive or validated path, and the cancel buttons have empty handlers.
 */
package akme

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.BrameRexDialog
import com.bramerex.ui.commons.dialogs.PINDialog

/**
 * The cancel button is added only when showCancel is true. Either button closes the dialog.
 */
fun Context.showAlert(title: String, message: String, showCancel: Boolean = false, onPositiveAction: () -> Unit = {}) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> onPositiveAction() }
        .also { if (showCancel) it.setNegativeButton(android.R.string.cancel) { _, _ -> } }
        .show()
}

/**
 * The Int parameters are string resource IDs, and a null icon leaves the dialog without one.
 */
fun Context.showAlertWithAction(title: Int, message: Int, titleOk: Int, icon: Drawable?, onOk: () -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(titleOk) { _, _ -> onOk() }
        .setNegativeButton(R.string.cancel) { _, _ -> }
        .also { if (icon != null) it.setIcon(icon) }
        .show()
}

fun FragmentActivity.showBrameRexDialog(
        title: String,
        message: String,
        color: Int,
        okLabel: String? = null,
        showCancel: Boolean = true,
        cancelLabel: String? = null,
        onPositiveAction: () -> Unit) {
    val dialog = BrameRexDialog()
    // These keys must match the ones BrameRexDialog reads. The ok and cancel labels are left out
    // of the bundle when null.
    val bundle = Bundle().apply {
        putInt("colorDialogKey", color)
        putString("titleDialogKey", title)
        putString("messageDialogKey", message)
        okLabel?.let {
            putString("okDialogKey", okLabel)
        }
        putBoolean("showCancelDialogKey", showCancel)
        cancelLabel?.let {
            putString("cancelDialogKey", it)
        }
    }
    dialog.arguments = bundle
    dialog.onPositiveAction = { onPositiveAction.invoke() }
    dialog.show(supportFragmentManager, "dialog")
}

fun FragmentActivity.showPinDialog(onPinValidated: () -> Unit) {
    // The validation callback is set on the new dialog before show is called.
    PINDialog().apply { this.onPinValidated = { onPinValidated() } }.show(supportFragmentManager, "pin_dialog")
}
