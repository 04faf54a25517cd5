/*
 * Handles taps on the save button. With the stored permission granted, it shows the progress
 * overlay and asks photoEditor to render a bitmap into a new SaveBitmapListener; otherwise it only
 * shows a snackbar asking for permission.
 */
package com.bramerex.ui.photoeditor

import akme.checkStoredPermission
import akme.longSnackbar
import akme.visible

import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.bramerex.R

internal class SaveClickListener(internal val activity: KidsPhotoEditorActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (activity.checkStoredPermission()) {
            activity.findViewById<FrameLayout>(R.id.progress_bar).visible()
            @Suppress("MissingPermission")
            activity.photoEditor.saveAsBitmap(SaveBitmapListener(this))
        } else {
            activity.findViewById<ConstraintLayout>(R.id.rootView)
                .longSnackbar(R.string.photo_editor_no_permissions)
        }
    }
}
