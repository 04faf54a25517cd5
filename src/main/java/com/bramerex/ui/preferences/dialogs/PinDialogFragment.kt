/*
 * Shows a bottom sheet that runs a two-step PIN change on one PinView. It starts in ValidatePin
 * mode, switches to CreatePin after a successful check, and then goes back to ValidatePin.
 * setupDialog attaches the lazily inflated view, expands the sheet and wires analytics. Hiding the
 * sheet or pressing back asks a hosting WizardActivity to reload step 5.
 */
package com.bramerex.ui.preferences.dialogs

import akme.openPreferencesPinDialog
import akme.pinChanged
import akme.snackbar

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.ui.commons.widgets.PinType
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.wizard.WizardActivity

class PinDialogFragment : BottomSheetDialogFragment() {

    /**
     * Dragging the sheet fully hidden counts as closing, so the host reloads before dismiss. The
     * safe cast skips any host that is not a WizardActivity.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                (activity as? WizardActivity)?.reloadStep5()
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // no action
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        dialog.setContentView(contentView)
        firebaseAnalytics?.openPreferencesPinDialog()
        // Only the ACTION_DOWN half of a back press reloads, so one press reloads once. Returning
        // false keeps the dialog's default back handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val mainActivity = activity as? WizardActivity ?: return@setOnKeyListener false
                    mainActivity.reloadStep5()
                }
            }
            false
        }

        // After setContentView, the content's parent holds the CoordinatorLayout params that carry
        // the BottomSheetBehavior. If any cast fails, the sheet is neither expanded nor given the
        // hidden-state callback.
        val scrollView = contentView.parent as? View
        val layoutParams = scrollView?.layoutParams as? CoordinatorLayout.LayoutParams
        (layoutParams?.behavior as? BottomSheetBehavior<*>)?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        contentView.findViewById<TextView>(R.id.pin_dialog_message).setText(R.string.preferences_pin_current_pin_message)

        contentView.findViewById<PinView>(R.id.pin_dialog_view).setDark()

        contentView.findViewById<PinView>(R.id.pin_dialog_view).setOnOkClick {
            // In ValidatePin, true advances to CreatePin, while false only shows invalid_pin and
            // keeps the mode.
            when (contentView.findViewById<PinView>(R.id.pin_dialog_view).pinType) {
                PinType.ValidatePin -> {
                    if (it) {
                        contentView.findViewById<PinView>(R.id.pin_dialog_view).pinType = PinType.CreatePin
                        contentView.findViewById<TextView>(R.id.pin_dialog_message).setText(R.string.preferences_pin_new_pin_message)
                    } else {
                        contentView.snackbar(R.string.invalid_pin)
                    }
                }
                // CreatePin always resets to validation first, so a failed new PIN (pin_short)
                // restarts from the current-PIN step.
                PinType.CreatePin -> {
                    contentView.findViewById<PinView>(R.id.pin_dialog_view).pinType = PinType.ValidatePin
                    contentView.findViewById<TextView>(R.id.pin_dialog_message).setText(R.string.preferences_pin_current_pin_message)
                    if (it) {
                        firebaseAnalytics?.pinChanged()
                        contentView.snackbar(R.string.pin_stored)
                    } else {
                        contentView.snackbar(R.string.pin_short)
                    }
                }
            }
        }
    }

    /**
     * Inflated on first access in setupDialog and reused by every later findViewById.
     */
    private val contentView: View by lazy {
        View.inflate(context,
            R.layout.pin_dialog_fragment, null)
    }

    /**
     * Null when no activity is attached at first access. lazy caches that null, so analytics stays
     * skipped for this instance.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        FirebaseAnalytics.getInstance(activity?: return@lazy null)
    }

    companion object {
        fun newInstance(isPremium: Boolean): PinDialogFragment {
            return PinDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isPremium", isPremium)
                }
            }
        }
    }
}
