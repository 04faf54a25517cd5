/*
 * Shows a bottom sheet for picking a drawing tool. newInstance can put a header color in the
 * arguments, and setupDialog reads it back. setupDialog sets up the content view, tints the
 * header, calls openPaintBrushDialog on the analytics instance, sets the sheet's peek height and
 * hide callback, and wires six tool icons. Each icon goes through loadAndDismiss, which passes the
 * chosen DrawingTool to the hosting activity and closes the sheet.
 */
package com.bramerex.ui.paint.dialogs

import akme.behavior
import akme.openPaintBrushDialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.byox.drawview.enums.DrawingTool
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R

/**
 * In this dialog Fragment, we are handled by his class the different types of tools for draw in the Paint*/
class ToolDialogFragment : BottomSheetDialogFragment() {

    /**
     * List of properties*/
    private val firebaseAnalytics by lazy { activity?.run { FirebaseAnalytics.getInstance(this) } }

    private val contentView: View by lazy { View.inflate(context, R.layout.paint_tool_fragment, null) }

    /**
     * Methods of the fragment*/
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        arguments?.run {
            val color = getInt(colorKey)
            // getInt returns 0 when the key is missing, so 0 means no color: a color value of 0
            // passed to newInstance also leaves the header untouched.
            if (color != 0) contentView.findViewById<LinearLayout>(R.id.paint_tool_dialog_title_content)?.setBackgroundColor(color)
        }

        // The analytics instance is null when the fragment has no activity, and then this call is
        // skipped.
        firebaseAnalytics?.openPaintBrushDialog()

        (contentView.parent as? View)?.behavior()?.run {
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        contentView.apply {

            findViewById<ImageView>(R.id.tool_pen).setOnClickListener { loadAndDismiss(DrawingTool.PEN) }
            findViewById<ImageView>(R.id.tool_line).setOnClickListener { loadAndDismiss(DrawingTool.LINE) }
            findViewById<ImageView>(R.id.tool_arrow).setOnClickListener { loadAndDismiss(DrawingTool.ARROW) }
            findViewById<ImageView>(R.id.tool_rectangle).setOnClickListener { loadAndDismiss(DrawingTool.RECTANGLE) }
            findViewById<ImageView>(R.id.tool_circle).setOnClickListener { loadAndDismiss(DrawingTool.CIRCLE) }
            findViewById<ImageView>(R.id.tool_ellipse).setOnClickListener { loadAndDismiss(DrawingTool.ELLIPSE) }
        }
    }

    /**
     * If the activity does not implement ToolDialogListener, the tool is dropped but the sheet
     * still closes.
     */
    private fun loadAndDismiss(tool: DrawingTool) {
        (activity as? ToolDialogListener)?.loadTool(tool)
        dismiss()
    }

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Swiping the sheet fully down dismisses the fragment; every other state change is
            // ignored.
            if(newState == BottomSheetBehavior.STATE_HIDDEN) dismiss()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
    }

    companion object {

        const val colorKey = "colorKey"

        fun newInstance(color: Int? = null): ToolDialogFragment {
            val toolDialogFragment = ToolDialogFragment()
            val arguments = Bundle()
            // A null color leaves the bundle empty, so setupDialog reads 0 and skips tinting.
            color?.run { arguments.putInt(colorKey, this)}
            toolDialogFragment.arguments = arguments
            return toolDialogFragment
        }
    }
}
