/*
 * Shows a "what's new" dialog that logs an analytics event when it is created. It then fills a
 * custom view with two app icons. The icons are loaded through Glide when a context is available.
 * Without a context, both image views are hidden instead. A single OK button closes the dialog.
 */
package com.bramerex.ui.commons.dialogs

import akme.gone
import akme.newVersionDialog
import akme.setImageByAdaptiveIcon
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.services.ContextService

class NewVersionDialog : DialogStateLossFragment(), ContextService {

    /**
     * This is null when the fragment has no activity, and then no analytics event is logged.
     */
    private val firebaseAnalytics by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        // This runs on each dialog creation, so the event is logged again whenever the dialog is
        // rebuilt.
        firebaseAnalytics?.newVersionDialog()

        val dialogView = LayoutInflater.from(context).inflate(R.layout.new_version_dialog, null, false)

        context?.let {
            // Each call is given the mipmap icon along with a background and a foreground
            // drawable.
            Glide.with(it).setImageByAdaptiveIcon(it, dialogView.findViewById(R.id.paint_icon), R.mipmap.ic_paint, R.drawable.ic_launcher_background, R.drawable.ic_paint_foreground)

            Glide.with(it).setImageByAdaptiveIcon(it, dialogView.findViewById(R.id.color_by_number_icon), R.mipmap.ic_8bits, R.drawable.ic_launcher_background, R.drawable.ic_8bits_foreground)

        } ?: {

            // This fallback block is invoked right away by the trailing parentheses, which hides
            // the icons that could not be loaded.
            dialogView.findViewById<ImageView>(R.id.paint_icon).gone()
            dialogView.findViewById<ImageView>(R.id.color_by_number_icon).gone()

        }()

        builder.setTitle(R.string.whats_new)
                .setView(dialogView)
                .setPositiveButton(R.string.ok) { _, _ -> }

        return builder.create()
    }

}
