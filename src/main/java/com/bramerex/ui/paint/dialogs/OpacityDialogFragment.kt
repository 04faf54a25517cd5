/*
 * Shows a bottom sheet with a seek bar that reports each progress change to the hosting activity
 * through OpacityDialogListener, so the activity sees opacity update while the sheet stays open.
 * newInstance stores the starting alpha and an optional tint. setupDialog restores both before
 * attaching the seek bar listener. It also tints the title and the bar's progress drawable, logs
 * an open event and configures the sheet behavior found through the view's parent. The bottom
 * sheet callback dismisses the fragment once the sheet is swiped fully hidden.
 */
package com.bramerex.ui.paint.dialogs

import akme.behavior
import akme.openPaintColorDialog
import android.app.Dialog
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R

class OpacityDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val alphaKey = "alphaKey"
        const val colorKey = "colorKey"

        fun newInstance(alpha: Int, color: Int? = null): OpacityDialogFragment {
            return OpacityDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(alphaKey, alpha)
                    color?.let { putInt(colorKey, color) }
                }
            }
        }
    }

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    private val contentView: View by lazy {
        View.inflate(context, R.layout.paint_opacity_dialog_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        // The same color tints the title and, via MULTIPLY, the bar's progress drawable; 0 or a
        // missing key skips both.
        arguments?.getInt(colorKey)?.takeIf { it != 0 }?.let { color ->
            contentView.findViewById<LinearLayout>(R.id.paint_color_dialog_title_content)
                ?.setBackgroundColor(color)

            contentView.findViewById<SeekBar>(R.id.opacity_bar)
                ?.progressDrawable
                ?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }

        // An alpha of 0 reads like a missing value, so in that case the bar keeps its layout
        // default.
        arguments?.getInt(alphaKey)?.takeIf { it != 0 }?.let { alpha ->
            contentView.findViewById<SeekBar>(R.id.opacity_bar)
                ?.progress = alpha
        }

        firebaseAnalytics?.openPaintColorDialog()

        (contentView.parent as? View)?.behavior()
            ?.apply {
                peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
                setBottomSheetCallback(bottomSheetBehaviorCallback)
            }

        // Attached after the initial progress is set, so restoring alpha above does not call
        // loadOpacity.
        contentView.findViewById<SeekBar>(R.id.opacity_bar)
            ?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is not checked, so every change after attachment is delivered at once
                // rather than on release.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    (activity as? OpacityDialogListener)?.loadOpacity(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}

            })
    }

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
