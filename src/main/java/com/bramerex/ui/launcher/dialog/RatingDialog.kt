/*
 * Builds a dialog asking the user to rate the app, with a row of five star icons and a checkbox
 * for hiding future prompts. Analytics events go through the lazily resolved FirebaseAnalytics
 * when the dialog opens and when either button is pressed. The positive button calls setHideRating
 * and sends a store navigation command through navigationStatelessModel. The negative button hides
 * the prompt and shows a thanks toast only when the checkbox is ticked.
 */
package com.bramerex.ui.launcher.dialog

import akme.dismissRating
import akme.getCompatVectorDrawable
import akme.goToRating
import akme.openRatingDialog
import akme.setHideRating
import akme.toPx
import akme.toast
import akme.unsafeRunAsyncWithException

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.navigation.NavigationStatelessModel
import com.bramerex.models.Commands
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class RatingDialog : DialogStateLossFragment(), ContextService {
    /**
     * Resolved on first use inside onCreateDialog; it is null without an attached activity, and
     * the ?. calls then skip logging.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Created once per fragment with this fragment as the ContextService, so the first store
     * command and its fallback share one model.
     */
    private val navigationStatelessModel = NavigationStatelessModel(
        this,
        RepositoryService()
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        firebaseAnalytics?.openRatingDialog()
        // Each star gets a 32dp box with a 4dp margin on every side, so the five-star row spans 5
        // × (32 + 8) = 200dp.
        val padding = resources.toPx(4f)
        val size = resources.toPx(32f)
        val layoutParams = LinearLayout.LayoutParams(size, size)
        layoutParams.setMargins(padding, padding, padding, padding)
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        val starsRow = LinearLayout(activity)
        starsRow.orientation = LinearLayout.HORIZONTAL
        starsRow.gravity = Gravity.CENTER_HORIZONTAL
        // One LayoutParams object serves all five stars, and the stars get no click listeners, so
        // the row is display only and records no rating.
        starsRow.addView(getStar(), layoutParams)
        starsRow.addView(getStar(), layoutParams)
        starsRow.addView(getStar(), layoutParams)
        starsRow.addView(getStar(), layoutParams)
        starsRow.addView(getStar(), layoutParams)
        // The button lambda captures this checkbox and reads its state only when the button is
        // clicked.
        var hideCheck: CheckBox = CheckBox(activity)
        hideCheck.setText(R.string.preferences_rating_hide)
        linearLayout.addView(starsRow)
        linearLayout.addView(hideCheck)
        builder.setTitle(R.string.preferences_rating_title)
            .setMessage(R.string.preferences_rating_dialog_message)
            .setView(linearLayout)
            .setPositiveButton(R.string.preferences_rating_dialog_yes) { _, _ ->
                firebaseAnalytics?.goToRating()
                // Called on the positive button whatever the checkbox state.
                activity?.setHideRating()
                // Falls back to the Google Play app when the store page can't be opened
                navigationStatelessModel
                    .send(
                        Commands.OpenBrameRexOnGooglePlayCommand
                    )
                    .unsafeRunAsyncWithException {
                        navigationStatelessModel
                            .send(
                                Commands.OpenGooglePlayCommand
                            ).unsafeRunSync()
                    }
            }
            .setNegativeButton(R.string.preferences_rating_dialog_no) { _, _ ->
                firebaseAnalytics?.dismissRating()
                // If the box is unchecked, the dialog closes after logging dismissRating and
                // nothing else.
                if (hideCheck.isChecked()) {
                    activity?.setHideRating()
                    activity?.toast(R.string.preferences_rating_thanks)
                }
            }
        return builder.create()
    }

    /**
     * Returns a new ImageView on each call because a view can have only one parent.
     */
    private fun getStar(): ImageView {
        val image = ImageView(activity)
        image.setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_star_black_24dp))
        return image
    }
}
