/*
 * Builds an alert dialog that asks the user to rate the app, with a row of five star images as its
 * view. Analytics events are logged when it opens, when the user accepts and when the user
 * declines. Accepting sends a navigation command to open the app's store page, with a fallback
 * that sends the generic store command, and then dismisses. The stars only decorate the dialog,
 * since none of them has a click handler.
 */
package com.bramerex.ui.preferences.dialogs

import akme.dismissRating
import akme.getCompatVectorDrawable
import akme.goToRating
import akme.openRatingDialog
import akme.toPx
import akme.unsafeRunAsyncWithException
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.actors.navigation.NavigationStatelessModel

class RatingDialog: DialogFragment(), ContextService{

    internal val navigationStatelessModel = NavigationStatelessModel(this, RepositoryService())
    /**
     * Resolved on first use, and null if the fragment has no activity at that moment; the ?. calls
     * then skip every analytics event.
     */
    internal val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        firebaseAnalytics?.openRatingDialog()

        // Gives a 4dp margin and a 32dp square star size, both turned into pixels for the screen
        // density, so each star takes 40dp of width.
        val marginPx = resources.toPx(4f)
        val width = resources.toPx(32f)
        val layoutParams = LinearLayout.LayoutParams(width, width).apply {
            setMargins(marginPx, marginPx, marginPx, marginPx)
        }
        val layout = LinearLayout(activity).apply{
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(getStar(), layoutParams)
            addView(getStar(), layoutParams)
            addView(getStar(), layoutParams)
            addView(getStar(), layoutParams)
            addView(getStar(), layoutParams)
        }

        builder.setTitle(R.string.preferences_rating_title)
                .setMessage(R.string.preferences_rating_dialog_message)
                .setView(layout)
                .setPositiveButton(R.string.preferences_rating_dialog_yes) { _, _ ->
                    firebaseAnalytics?.goToRating()
                    // The lambda sends OpenGooglePlayCommand synchronously as the fallback when
                    // running the app-specific store command raises an exception.
                    navigationStatelessModel.send(Commands.OpenBrameRexOnGooglePlayCommand).unsafeRunAsyncWithException {
                        navigationStatelessModel.send(Commands.OpenGooglePlayCommand).unsafeRunSync()
                    }
                    dismiss()
                }
                .setNegativeButton(R.string.preferences_rating_dialog_no) { _, _ ->
                    firebaseAnalytics?.dismissRating()
                    dismiss()
                }

        return builder.create()
    }

    private fun getStar() = ImageView(activity).apply {
        setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_star_black_24dp))
    }
}
