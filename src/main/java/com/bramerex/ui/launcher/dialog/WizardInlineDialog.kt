/*
 * Builds an alert dialog with a title, a message, an OK button and a wizard image. The image is
 * placed in a FrameLayout created from the host activity and sized by toPx(100f) on both sides.
 */
package com.bramerex.ui.launcher.dialog

import akme.toPx

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

/**
 * Wizard Inline Dialog.
 */
class WizardInlineDialog : DialogStateLossFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)

        // Prepare layout parameters.
        val params = FrameLayout.LayoutParams(resources.toPx(100f), resources.toPx(100f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Build the FrameLayout holding the wizard image.
        val layout = activity?.let {
            val frame = FrameLayout(it)

            val imageView = ImageView(it).apply { setImageResource(R.drawable.wizard_open_launcher_0) }
            // The params passed here size the image and centre it horizontally inside the frame.
            frame.addView(imageView, params)

            frame
        }

        builder.setTitle(R.string.wizard_inline_title)
        builder.setView(layout)

        // The OK listener is empty, so tapping it only closes the dialog.
        builder.setMessage(R.string.wizard_inline_message)
                .setPositiveButton(R.string.ok, { _, _ -> })

        return builder.create()
    }
}
