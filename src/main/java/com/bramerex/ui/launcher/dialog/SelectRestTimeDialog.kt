package com.bramerex.ui.launcher.dialog

import akme.getCompatVectorDrawable
import akme.getThemeColor
import akme.pause
import akme.tint
import akme.toPx

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.models.RestingTime
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

/**
 * Dialog letting the user pick one of several **resting time options**.
 */
class SelectRestTimeDialog : DialogStateLossFragment() {

    /**
     * Lambda invoked with the picked [RestingTime] before the dialog is dismissed.
     */
    var onDismiss: (RestingTime) -> Unit = {}

    /**
     * Instance of Firebase analytics.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        // Resolved on the first click, not at creation. If the fragment has no activity then, this
        // stays null and the click skips the analytics event.
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Instance of the Dialog layout.
     */
    @delegate:SuppressLint("InflateParams")
    private val layout: View? by lazy {
        // Inflated once and reused by every option and by setView. With a null activity no icon is
        // bound and the dialog is built without this view.
        activity?.layoutInflater?.inflate(R.layout.select_rest_time_fragment, null)
    }

    /**
     * Builds the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the color from the arguments of the fragment.
        val color = arguments?.getInt(colorKey) ?: 0

        // Generate the right color to use and the radius of the rounded backgrounds.
        val themeColor = resources.getThemeColor(color)
        // The corner radius is 8 dp converted to pixels, so 16 px at a density of 2.
        val radius = resources.toPx(8F).toFloat()

        // Eating resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_eat_black_24dp)?.run {
            // The icon is tinted before it is bound. createBackground runs once per option, so
            // each ImageView gets its own GradientDrawable.
            tint(themeColor)
            // If the drawable or the view is missing, this option is silently left unbound.
            layout?.findViewById<ImageView>(R.id.rest_time_eat)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.Eat)
            }
        }

        // Pickup resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_pickup_toys_black_24dp)?.run {
            tint(themeColor)
            layout?.findViewById<ImageView>(R.id.rest_time_pickup_toys)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.PickUpToys)
            }
        }

        // Homework resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_homework_black_24dp)?.run {
            tint(themeColor)
            layout?.findViewById<ImageView>(R.id.rest_time_homework)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.Homework)
            }
        }

        // Break resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_break_black_24dp)?.run {
            tint(themeColor)
            layout?.findViewById<ImageView>(R.id.rest_time_break)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.Break)
            }
        }

        // Shower resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_shower_black_24dp)?.run {
            tint(themeColor)
            layout?.findViewById<ImageView>(R.id.rest_time_shower)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.Shower)
            }
        }

        // Tutor resting time.
        resources.getCompatVectorDrawable(R.drawable.ic_tutor_black_24dp)?.run {
            tint(themeColor)
            layout?.findViewById<ImageView>(R.id.rest_time_tutor)?.let {
                setRestingTime(it, this, createBackground(themeColor, radius), RestingTime.Tutor)
            }
        }

        // Create Alert Builder
        val builder = AlertDialog.Builder(activity!!).apply { setView(layout) }
        // activity!! above throws if the fragment is detached while the dialog is being built.
        return builder.create()
    }

    /**
     * Set the right [restingTime] to the [ImageView] which will get the icon specified
     * by [restingDrawable] and [background].
     */
    private fun setRestingTime(
            restingImage: ImageView,
            restingDrawable: Drawable,
            background: Drawable,
            restingTime: RestingTime
    ) = restingImage.run {
        setImageDrawable(restingDrawable)
        this.background = background

        // The pick is logged, handed to onDismiss, and only then is the dialog dismissed.
        setOnClickListener {
            firebaseAnalytics?.pause(restingTime.id)
            this@SelectRestTimeDialog.onDismiss(restingTime)
            this@SelectRestTimeDialog.dismiss()
        }
    }

    /**
     * Create a rounded background with a stroke of the given [color].
     *
     * @param radius the value used to round the background.
     */
    private fun createBackground(color: Int, radius: Float) =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // There are eight values, an x and a y radius for each of the four corners, all
                // equal here.
                cornerRadii = floatArrayOf(
                        radius, radius,
                        radius, radius,
                        radius, radius,
                        radius, radius
                )
                // The stroke is 1 dp wide in pixels, in the same theme colour as the icon.
                setStroke(resources.toPx(1f), color)
            }

    companion object {
        /**
         * When this argument is absent, color falls back to 0 before getThemeColor.
         */
        const val colorKey = "colorKey"
    }
}
