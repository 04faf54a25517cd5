/*
 * Bottom sheet that shows an about screen and hides extra actions on the profile image.
 * setupDialog installs the lazily inflated contentView, logs the open through Firebase Analytics,
 * sets the sheet's peek height and a callback that dismisses the fragment once the sheet is
 * hidden, and then wires the views. A tap on the profile image opens RedeemCodeDialog, whose
 * confirm action sends the code through aboutModel and reports the result on the UI thread. A long
 * press flips debug mode, and the website button fires a view intent.
 */
package com.bramerex.ui.preferences.dialogs

import akme.AkmeException
import akme.behavior
import akme.isDebug
import akme.openAboutDialog
import akme.setDebug
import akme.setPremCode
import akme.toast

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import arrow.core.Either

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.AboutModel
import com.bramerex.models.Commands
import com.bramerex.services.FirebaseService

class AboutDialogFragment : BottomSheetDialogFragment() {

    /**
     * Dismisses the fragment once the user drags the sheet fully away, so the fragment does not
     * outlive its sheet; slide progress is ignored.
     */
    private val bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }

    val aboutModel: AboutModel = AboutModel(FirebaseService())

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // contentView is inflated on first access here, using the fragment's context.
        dialog.setContentView(contentView)
        firebaseAnalytics?.openAboutDialog()
        ((contentView.parent) as? View)?.behavior()?.apply {
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }
        // Tapping the profile image opens the code redemption dialog
        contentView.findViewById<ImageView>(R.id.profile_image).setOnClickListener {
            // Nothing opens when the fragment has no fragment manager.
            fragmentManager?.let { fragmentManager ->
                val dialog = RedeemCodeDialog()
                dialog.okAction = {
                    aboutModel.send(Commands.RedeemCodeCommand(it)).unsafeRunAsync {
                        activity?.runOnUiThread {
                            when (it) {
                                is Either.Right -> {
                                    // Right carries the redeemed code, which is stored on the
                                    // activity before the success toast.
                                    val code = it.b
                                    activity?.let {
                                        it.setPremCode(code)
                                    }
                                    activity?.let {
                                        it.toast("Code added successful")
                                    }
                                }
                                is Either.Left -> {
                                    // Only RedeemedCodeException gets the "not valid" message;
                                    // every other failure is reported as "not found".
                                    if (it.a is AkmeException.RedeemedCodeException) {
                                        activity?.let {
                                            it.toast("Code is not valid")
                                        }
                                    } else {
                                        activity?.let {
                                            it.toast("Code not found")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                dialog.show(fragmentManager, "dialog")
            }
        }

        // Long-pressing the profile image toggles debug mode
        contentView.findViewById<ImageView>(R.id.profile_image).setOnLongClickListener {
            activity?.let {
                // Writes the negation of the current flag, so each long press switches debug mode
                // on or off.
                it.setDebug(!it.isDebug())
            }
            // Returning true consumes the long press so the tap listener does not also fire.
            return@setOnLongClickListener true
        }

        contentView.findViewById<Button>(R.id.website).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("http://developer.example")
            }
            startActivity(intent)
        }
    }

    /**
     * Evaluates to null if the fragment has no activity on first access; lazy keeps that null, so
     * the open event is then never logged.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let {
            FirebaseAnalytics.getInstance(it)
        }
    }

    private val contentView: View by lazy {
        View.inflate(context, R.layout.about_fragment, null)
    }

    companion object {

        /**
         * The flag goes into the arguments under "isPremium" so that it survives when the fragment
         * is recreated.
         */
        fun newInstance(isPremium: Boolean): AboutDialogFragment {
            val fragment = AboutDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("isPremium", isPremium)
            fragment.arguments = bundle
            return fragment
        }
    }
}
