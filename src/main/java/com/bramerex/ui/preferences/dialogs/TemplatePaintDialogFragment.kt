/*
 * Shows paint templates in a bottom sheet, with loading, empty, missing-permission and
 * unknown-error states, and lets templates be added or deleted. setupDialog wires everything: it
 * reads isPremium and an optional tint colour from the arguments, observes templatesState and
 * viewState on templateDialogModel, and then sends the first LoadTemplatesPaintCommand.
 * templatesState feeds the list adapter, while viewState chooses whether the progress bar, the
 * list or the message is shown. Returning from NewTemplateActivity, from the storage permission
 * screen or from a permission request sends the same load command again. Hiding the sheet or
 * pressing back calls reloadStep6 on a WizardActivity host.
 */
package com.bramerex.ui.preferences.dialogs

import akme.behavior
import akme.checkStoredPermission
import akme.gone
import akme.isRewardAlertShowed
import akme.isShowAdsAlways
import akme.launchStorageActivityPermission
import akme.logD
import akme.openPreferencesManagePhotosDialog
import akme.removeTemplate
import akme.setRewardAlert
import akme.showAlert
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.TemplatePaintDialogModel
import com.bramerex.actors.preferences.TemplatePaintDialogModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.GalleryError
import com.bramerex.models.Notifications
import com.bramerex.models.TemplatePaint
import com.bramerex.models.ViewItemState
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.paint.NewTemplateActivity
import com.bramerex.ui.preferences.adapters.TemplatesAdapter
import com.bramerex.ui.wizard.WizardActivity

/**
 * Create it through newInstance so the arguments exist; with no arguments, isPremium is false and
 * no tint is applied.
 */
class TemplatePaintDialogFragment : BottomSheetDialogFragment() {

    /**
     * On STATE_HIDDEN the sheet dismisses itself, calling reloadStep6 first only when the host is
     * a WizardActivity; every other state is ignored.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) =
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                (activity as? WizardActivity)?.reloadStep6()
                dismiss()
            } else {
                Unit
            }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
    }

    /**
     * The value is computed once, so if it is first read while no activity is attached it stays
     * null and every analytics call is skipped.
     */
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    /**
     * Scoped to this fragment through ViewModelProviders; internal so NotifyFailureAction can post
     * notifications through it.
     */
    internal val templateDialogModel by lazy {
        ViewModelProviders.of(this, TemplatePaintDialogModelFactory(RepositoryService(), AlbumService()))[TemplatePaintDialogModel::class.java]
    }

    /**
     * Inflated once with no parent; setContentView in setupDialog attaches it, and that parent is
     * what the behavior lookup below uses.
     */
    private val contentView by lazy { View.inflate(context, R.layout.template_paint_dialog_fragment, null) }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        firebaseAnalytics?.openPreferencesManagePhotosDialog()
        // Ads-always mode overrides the argument: with isShowAdsAlways true the result is false
        // even after newInstance(true), and a missing activity or argument also gives false.
        val isPremium = activity?.run { if (!isShowAdsAlways()) arguments?.getBoolean("isPremium", false) ?: false else false }
            ?: false

        contentView.findViewById<LinearLayout>(R.id.template_dialog_ads)?.gone()

        // Bundle.getInt returns 0 for a missing key, so 0 counts as no colour and the default
        // title and button colours stay.
        arguments?.getInt(colorKey)?.takeIf { it != 0 }?.let { color ->
            contentView.findViewById<LinearLayout>(R.id.template_dialog_title_content)?.setBackgroundColor(color)
            contentView.findViewById<MessageView>(R.id.template_dialog_message)?.setButtonColor(color)
        }

        // Back is delivered on both key down and key up, so the reload runs only on ACTION_DOWN;
        // returning false lets the dialog still handle back.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    (activity as? WizardActivity)?.reloadStep6()
                }
            }
            false
        }

        // Null or empty lists are skipped, keeping the current adapter; the empty message comes
        // only from SuccessViewState.empty below.
        templateDialogModel.templatesState.observe(this, Observer { templatesState ->
            templatesState?.takeIf { it.isNotEmpty() }?.let { loadTemplates(it) }
        })

        // A failure maps to MissingPermissionError whenever checkStoredPermission is not true, so
        // a missing activity also counts as missing permission; otherwise it maps to UnknownError.
        templateDialogModel.viewState.observe(this, Observer {
            val item = it?.state
            if (item == ViewItemState.WaitingViewState) {
                showLoading()
            } else if (item is ViewItemState.SuccessViewState) {
                if (item.empty) {
                    showError(GalleryError.EmptyError)
                } else {
                    showData()
                }
            } else if (item is ViewItemState.FailedViewState) {
                if (activity?.checkStoredPermission() == true) {
                    showError(GalleryError.UnknownError)
                } else {
                    showError(GalleryError.MissingPermissionError)
                }
            }
        })

        // Makes the same premium, reward-alert or alert choice as TemplateAddClickListener, but
        // uses the template_title and required_ads texts.
        contentView.findViewById<ImageView>(R.id.template_dialog_add).setOnClickListener {
            activity?.let {
                if (isPremium) {
                    goToNewTemplate()
                } else if (it.isRewardAlertShowed()) {
                    goToNewTemplateWithAd()
                } else {
                    it.showAlert(getString(R.string.template_title), getString(R.string.required_ads), true, {
                        it.setRewardAlert()
                        goToNewTemplateWithAd()
                    })
                }
            } ?: "Activity is null".logD()
        }

        (contentView.parent as? View)?.let {
            // The sheet container comes from contentView's parent, so this step must follow
            // setContentView.
            it.behavior()?.apply {
                peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
                setBottomSheetCallback(bottomSheetBehaviorCallback)
            }
        }

        // The failure lambda wraps the throwable it receives in a DefaultFailedNotification.
        templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
            templateDialogModel.notification(Notifications.DefaultFailedNotification(it))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clears the target fragment after super has written the saved state.
        setTargetFragment(null, View.NO_ID)
    }

    /**
     * Both codes reload whatever resultCode is, so a cancelled NewTemplateActivity reloads too;
     * other codes do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) = when (requestCode) {
        newTemplateRequest -> templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithLog()
        reloadPermissionRequestCode -> templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithLog()
        else -> Unit
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads whether or not the permission was granted; the viewState failure branch then
        // checks checkStoredPermission again to pick the message.
        if (requestCode == reloadPermissionRequestCode) {
            templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithLog()
        }
    }

    /**
     * Delegates straight to goToNewTemplate, so both reward paths open the same screen.
     */
    internal fun goToNewTemplateWithAd() {
        goToNewTemplate()
    }

    /**
     * Started with newTemplateRequest so that onActivityResult reloads on return; does nothing
     * when no activity is attached.
     */
    internal fun goToNewTemplate() = activity?.let { startActivityForResult(NewTemplateActivity.getIntent(it), newTemplateRequest) }
        ?: Unit

    private fun loadTemplates(templates: List<TemplatePaint>) {
        // Each emission replaces the adapter; its delete callback logs removeTemplate and sends
        // DeleteTemplatePaintCommand for the tapped item.
        contentView.findViewById<RecyclerView>(R.id.template_dialog_recycler)?.adapter = TemplatesAdapter(templates) { item ->
            firebaseAnalytics?.removeTemplate()
            templateDialogModel.send(Commands.DeleteTemplatePaintCommand(item)).unsafeRunAsyncWithLog()
        }
    }

    /**
     * showLoading, showData and showError each leave exactly one of the progress bar, the list and
     * the message visible.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.template_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.template_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.template_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.template_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.template_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.template_dialog_message)?.gone()
    }

    /**
     * The empty and unknown errors reload on click and report failures the same way as the first
     * load. The missing-permission error launches the permission screen with
     * reloadPermissionRequestCode, which both result callbacks answer with a reload.
     */
    private fun showError(error: GalleryError) {
        contentView.findViewById<ProgressBar>(R.id.template_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.template_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.template_dialog_message)?.let { messageView ->
            messageView.visible()
            when (error) {
                GalleryError.EmptyError -> {
                    messageView.setMessage(getString(R.string.message_error_empty))
                    messageView.setButtonLabel(getString(R.string.reload))
                    messageView.setOnClickListener {
                        templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
                            templateDialogModel.notification(Notifications.DefaultFailedNotification(it))
                        }
                    }
                }
                GalleryError.MissingPermissionError -> {
                    messageView.setMessage(getString(R.string.message_error_permission_stored))
                    messageView.setButtonLabel(getString(R.string.configure))
                    messageView.setOnClickListener { launchStorageActivityPermission(reloadPermissionRequestCode) }
                }
                GalleryError.UnknownError -> {
                    messageView.setMessage(getString(R.string.message_error_unknown))
                    messageView.setButtonLabel(getString(R.string.reload))
                    messageView.setOnClickListener {
                        templateDialogModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
                            templateDialogModel.notification(Notifications.DefaultFailedNotification(it))
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * These codes must differ, because onActivityResult routes on them;
         * reloadPermissionRequestCode is also matched in onRequestPermissionsResult.
         */
        const val newTemplateRequest = 1000
        const val reloadPermissionRequestCode = 1001

        const val colorKey = "colorKey"

        /**
         * A null colour leaves colorKey unset, which setupDialog reads as 0 and so skips the tint;
         * the isPremium key must match the literal read in setupDialog.
         */
        fun newInstance(isPremium: Boolean, color: Int? = null) = TemplatePaintDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isPremium", isPremium)

                if (color != null) {
                    putInt(colorKey, color)
                }
            }
        }
    }
}
