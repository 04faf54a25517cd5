/*
 * Shows a bottom sheet of fixed stroke widths; tapping one passes the width through
 * resources.toPx, hands the result to the hosting activity through BrushDialogListener and closes
 * the sheet. newInstance stores an optional title tint in the arguments. setupDialog attaches the
 * view, reads the tint back, logs the open event, sets the peek height and wires the width
 * buttons. bottomSheetBehaviorCallback dismisses the fragment once the sheet is swiped fully
 * hidden. The behavior is found through the content view's parent, so that lookup must come after
 * setContentView.
 */
package com.bramerex.ui.paint.dialogs

import akme.behavior
import akme.openPaintBrushDialog
import akme.toPx
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.ui.commons.widgets.BrushView

class BrushDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val colorKey = "colorKey"

        /**
         * A null color leaves colorKey out of the arguments, which setupDialog then reads as 0 and
         * skips.
         */
        fun newInstance(color: Int? = null): BrushDialogFragment {
            return BrushDialogFragment().apply {
                arguments = Bundle().apply {
                    color?.let { putInt(colorKey, color) }
                }
            }
        }
    }

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Inflated without a parent; it only gains one when setupDialog passes it to setContentView.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.paint_brush_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        // Bundle.getInt returns 0 for a missing key, so an absent color and a stored 0 both leave
        // the title untinted.
        arguments?.getInt(colorKey)?.takeIf { it != 0 }?.let { color ->
            contentView.findViewById<LinearLayout>(R.id.paint_brush_dialog_title_content)
                ?.setBackgroundColor(color)
        }

        firebaseAnalytics?.openPaintBrushDialog()

        (contentView.parent as? View)?.behavior()
            ?.apply {
                peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
                setBottomSheetCallback(bottomSheetBehaviorCallback)
            }

        // Each button passes its width as listed, e.g. stroke_10 sends 10f, which loadAndDismiss
        // converts before delivery.
        contentView.findViewById<BrushView>(R.id.stroke_1).setOnClickListener { loadAndDismiss(1f) }
        contentView.findViewById<BrushView>(R.id.stroke_3).setOnClickListener { loadAndDismiss(3f) }
        contentView.findViewById<BrushView>(R.id.stroke_5).setOnClickListener { loadAndDismiss(5f) }
        contentView.findViewById<BrushView>(R.id.stroke_7).setOnClickListener { loadAndDismiss(7f) }
        contentView.findViewById<BrushView>(R.id.stroke_10).setOnClickListener { loadAndDismiss(10f) }
        contentView.findViewById<BrushView>(R.id.stroke_15).setOnClickListener { loadAndDismiss(15f) }
        contentView.findViewById<BrushView>(R.id.stroke_20).setOnClickListener { loadAndDismiss(20f) }
        contentView.findViewById<BrushView>(R.id.stroke_30).setOnClickListener { loadAndDismiss(30f) }
        contentView.findViewById<BrushView>(R.id.stroke_40).setOnClickListener { loadAndDismiss(40f) }
        contentView.findViewById<BrushView>(R.id.stroke_50).setOnClickListener { loadAndDismiss(50f) }
        contentView.findViewById<BrushView>(R.id.stroke_70).setOnClickListener { loadAndDismiss(70f) }
    }

    /**
     * If the activity does not implement BrushDialogListener the width is dropped, but the sheet
     * still closes.
     */
    private fun loadAndDismiss(width: Float) {
        (activity as? BrushDialogListener)?.loadWidth(resources.toPx(width))
        dismiss()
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
