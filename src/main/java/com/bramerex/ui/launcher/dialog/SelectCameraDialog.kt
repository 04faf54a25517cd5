/*
 * Shows a dialog with two image buttons, photo and video, tinted with a theme color taken from the
 * fragment arguments. Tapping either button passes the matching CameraTypes to onDismiss and then
 * closes the dialog. The layout is inflated lazily from the activity. Each icon is tinted and
 * given a rounded outline and a click handler through setData.
 */
package com.bramerex.ui.launcher.dialog

import akme.getCompatVectorDrawable
import akme.getThemeColor
import akme.tint
import akme.toPx

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class SelectCameraDialog : DialogStateLossFragment() {
    /**
     * Defaults to a no-op; it is not called when the dialog is closed without a button tap.
     */
    var onDismiss: (CameraTypes) -> Unit = {}

    companion object {
        /**
         * Argument key for the color; if the key or the arguments are missing, 0 is passed to
         * getThemeColor.
         */
        const val colorKey = "colorKey"
    }

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Inflated once per fragment instance; with no activity it stays null, no buttons are bound,
     * and the dialog gets a null view.
     */
    private val layout: View? by lazy {
        activity?.layoutInflater?.inflate(
            R.layout.select_camera_fragment, null
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val color = arguments?.getInt(colorKey, 0) ?: 0
        val themeColor = resources.getThemeColor(color)
        val radius = resources.toPx(8f).toFloat()

        // If the drawable or the view lookup returns null, that button stays unbound.
        resources.getCompatVectorDrawable(R.drawable.ic_photo_camera_black_24dp)?.let { drawable ->
            drawable.tint(themeColor)
            layout?.findViewById<ImageView>(R.id.photo)?.let { imageView ->
                imageView.setData(drawable, createBackground(themeColor, radius), CameraTypes.Photo)
            }
        }

        resources.getCompatVectorDrawable(R.drawable.ic_videocam_black_24dp)?.let { drawable ->
            drawable.tint(themeColor)
            layout?.findViewById<ImageView>(R.id.video)?.let { imageView ->
                imageView.setData(drawable, createBackground(themeColor, radius), CameraTypes.Video)
            }
        }

        return AlertDialog.Builder(activity)
            .setView(layout)
            .create()
    }

    private fun ImageView.setData(
        src: Drawable,
        bg: Drawable,
        types: CameraTypes
    ) = run {
        setImageDrawable(src)
        background = bg
        // The choice is delivered before dismiss() is called.
        setOnClickListener {
            onDismiss(types)
            dismiss()
        }
    }

    private fun createBackground(color: Int, corners: Float): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // Eight values give an x and y radius for each of the four corners, so all four corners
        // share the same radius.
        shape.cornerRadii = floatArrayOf(
            corners,
            corners,
            corners,
            corners,
            corners,
            corners,
            corners,
            corners
        )
        // Only a 1dp stroke in the theme color is set and no fill color, so the background is an
        // outline.
        shape.setStroke(resources.toPx(1f), color)
        return shape
    }

    /**
     * Sealed with exactly two object cases, so a `when` over it can cover every case without an
     * else branch.
     */
    sealed class CameraTypes {
        object Photo : CameraTypes()
        object Video : CameraTypes()
    }
}
