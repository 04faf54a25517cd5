/*
 * Receives PhotoEditor's bitmap result for the activity behind a SaveClickListener. When a bitmap
 * arrives, it sends the save command, hides the progress overlay, logs analytics, queues a photos
 * reload, shows a success toast and closes the editor. A null bitmap or a failure only hides the
 * progress overlay and shows a failure snackbar, leaving the user in the editor.
 */
package com.bramerex.ui.photoeditor

import akme.addReloadUi
import akme.gone
import akme.logD
import akme.logE
import akme.longSnackbar
import akme.photoEditorSaveImage
import akme.toast
import akme.unsafeRunAsyncWithLog

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.models.ReloadUi

import ja.burhanrashid52.photoeditor.OnSaveBitmap

internal class SaveBitmapListener(private val clickListener: SaveClickListener) : OnSaveBitmap {

    override fun onBitmapReady(saveBitmap: Bitmap?) {
        saveBitmap?.let {
            clickListener.activity.photosEditorModel
                .send(Commands.SavePhotoFromCameraCommand(bitmap = saveBitmap))
                .unsafeRunAsyncWithLog()

                clickListener.activity.findViewById<FrameLayout>(R.id.progress_bar).gone()
                clickListener.activity.firebaseAnalytics?.photoEditorSaveImage()
                clickListener.activity.addReloadUi(ReloadUi.PhotosReloadUi)
                clickListener.activity.toast(R.string.photo_editor_success)
                clickListener.activity.finish()
        }

        // Reached only when the bitmap is null, since the let block above covers the non-null
        // case.
        saveBitmap
            ?: run {
                "Error saving bitmap (saveBitmap == null)".logD()
                clickListener.activity.findViewById<FrameLayout>(R.id.progress_bar).gone()
                clickListener.activity.findViewById<ConstraintLayout>(R.id.rootView)
                    .longSnackbar(R.string.photo_editor_failed)
            }
    }

    override fun onFailure(e: Exception) {
        "Error saving bitmap".logE(e)
        clickListener.activity.findViewById<FrameLayout>(R.id.progress_bar).gone()
        clickListener.activity.findViewById<ConstraintLayout>(R.id.rootView)
            .longSnackbar(R.string.photo_editor_failed)
    }
}
