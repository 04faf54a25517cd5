/*
 * Shows a bottom sheet list of fixed colour strings; picking one hands that string to the hosting
 * activity through ColorDialogListener and closes the sheet. setupDialog first attaches the lazily
 * inflated view, then tints the title from the optional colorKey argument and logs the open event.
 * It then sets the peek height and hide callback on the behavior found through the view's parent,
 * and finally installs the adapter. The callback dismisses the fragment once the sheet is swiped
 * fully hidden.
 */
package com.bramerex.ui.paint.dialogs

import akme.behavior
import akme.openPaintColorDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.ui.paint.adapters.ColorsAdapter

class ColorDialogFragment : BottomSheetDialogFragment() {
    companion object {
        const val colorKey = "colorKey"

        fun newInstance(color: Int? = null): ColorDialogFragment {
            return ColorDialogFragment().apply {
                arguments = Bundle().apply {
                    color?.let { putInt(colorKey, color) }
                }
            }
        }
    }

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    private val contentView: View by lazy {
        View.inflate(context, R.layout.paint_colors_dialog_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        // Absent and zero colors both read as 0 from getInt and leave the title untinted.
        arguments?.getInt(colorKey)?.takeIf { it != 0 }?.let { color ->
            contentView.findViewById<LinearLayout>(R.id.paint_color_dialog_title_content)
                ?.setBackgroundColor(color)
        }

        firebaseAnalytics?.openPaintColorDialog()

        (contentView.parent as? View)?.behavior()
            ?.apply {
                peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
                setBottomSheetCallback(bottomSheetBehaviorCallback)
            }

        // Handed to ColorsAdapter as strings; nothing here parses them, and the selected value
        // reaches loadColor as a String.
        val items = listOf(
            "#000000", "#2196F3", "#FF9800", "#4CAF50", "#F06292", "#F44336",
            "#9C27B0", "#4a148c", "#300838", "#ffeb3b", "#ff9800", "#795548",
            "#9e9e9e", "#607d8b", "#ffccbc", "#f48fb1", "#ce93d8", "#c5cae9",
            "#90caf9", "#b2dfdb", "#cddc39", "#f0f4c3", "#fff9c4", "#d7ccc8"
        )

        contentView.findViewById<RecyclerView>(R.id.color_dialog_recycler)?.apply {
            // Without a ColorDialogListener activity the choice is dropped, yet the sheet still
            // dismisses.
            adapter = ColorsAdapter(items) { color ->
                (activity as? ColorDialogListener)?.loadColor(color)
                dismiss()
            }
        }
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
