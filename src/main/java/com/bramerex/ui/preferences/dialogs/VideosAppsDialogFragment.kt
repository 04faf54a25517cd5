/*
 * Shows a bottom sheet that lists apps, sorted by name, from a view model and lets the user pick
 * one as the external video app. setupDialog inflates the content once and registers two LiveData
 * observers: one fills the list and the other switches between a progress bar, the list and a
 * message view. It then sends a load command. Picking an app hands its package name to the
 * activity helpers, notifies the target fragment and the activity, and closes the sheet. The
 * target fragment is detached while state is saved and reattached in onStart.
 */
package com.bramerex.ui.preferences.dialogs

import akme.behavior
import akme.gone
import akme.isShowAdsAlways
import akme.loadVideoAppBroadcast
import akme.openPreferencesVideosAppsDialog
import akme.setExternalVideoApp
import akme.targetFragmentAdded
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.videoAppChanged
import akme.visible

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.VideosAppsDialogModel
import com.bramerex.actors.preferences.VideosAppsDialogModelFactory
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Notifications
import com.bramerex.models.ViewItemState
import com.bramerex.services.AppService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.CustomizeListener
import com.bramerex.ui.preferences.adapters.SimpleAppsAdapter
import com.bramerex.ui.video.KidsVideoListener

class VideosAppsDialogFragment : BottomSheetDialogFragment(), AppService {

    /**
     * Swiping the sheet fully down closes the dialog instead of leaving a hidden, still-open
     * fragment.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

    }

    /**
     * Null while no activity is attached; every analytics call below then does nothing because of
     * the safe call.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy { activity?.run {  FirebaseAnalytics.getInstance(this) } }

    private val appDialogModel: VideosAppsDialogModel by lazy {
        ViewModelProviders.of(this,
            VideosAppsDialogModelFactory(this))
            .get(VideosAppsDialogModel::class.java)
    }

    /**
     * Lazy so the dialog content and every findViewById below share one inflated view; no parent
     * is given because the dialog attaches it.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.videos_apps_dialog_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        firebaseAnalytics?.openPreferencesVideosAppsDialog()

        val isPremium = activity?.let { !it.isShowAdsAlways() && arguments?.getBoolean(IS_PREMIUM, false) == true } ?: false
        // The ads block is hidden every time the dialog is set up.
        contentView.findViewById<LinearLayout>(R.id.videos_apps_dialog_ads)?.apply { gone() }

        // Null or empty lists are ignored here; the empty case is shown through viewState instead.
        appDialogModel.appsState.observe(this, Observer { data: List<Application>? ->
            if (data?.isNotEmpty() == true) {
                loadApps(data)
            }
        })
        // A null state matches no branch and leaves the current views unchanged.
        appDialogModel.viewState.observe(this, Observer { state ->
            when (val itemState = state?.state) {

                ViewItemState.WaitingViewState -> showLoading()

                is ViewItemState.SuccessViewState -> {
                    if (itemState.empty) showError(AppsError.EmptyError)
                    else showData()
                }

                is ViewItemState.FailedViewState -> showError(AppsError.UnknownError)

            }
        })

        (contentView.parent as? View)?.let { it.behavior() }?.apply {
            // The sheet is the content view's parent, which only exists after setContentView
            // above; without a parent or behavior, the peek height and hide callback are skipped.
            this.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        // Sent after both observers are registered so that they see the first states; a failure
        // becomes a failed notification on the model.
        appDialogModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithException {
            appDialogModel.notification(Notifications.DefaultFailedNotification(it))
        }
    }

    /**
     * Holds the target fragment and request code from onSaveInstanceState until the next onStart.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // Reattaches the target that was set aside when state was saved, then clears it so it is
        // restored only once.
        pausedTarget?.let { setTargetFragment(it, pausedRequestCode) }
        pausedTarget = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pausedTarget = targetFragment
        pausedRequestCode = targetRequestCode
        // The saved state refers to no target fragment; onStart puts the target back when the
        // dialog shows again.
        setTargetFragment(null, -1)
    }

    /**
     * Gives AppService the activity's package manager, or null when the fragment is detached.
     */
    override fun getPackageManager(): PackageManager? = activity?.packageManager

    private fun loadApps(apps: List<Application>) {
        contentView.findViewById<RecyclerView>(R.id.videos_apps_dialog_recycler)?.apply {
            // sortedBy returns a new list ordered by name, so the incoming list's order has no
            // effect.
            val updatedApp = apps.sortedBy { it.name }
            // On a pick: log it, pass the package name to the activity, tell the target fragment
            // and activity, and dismiss last so the callbacks run while still attached; a target
            // that is not a CustomizeListener makes the cast throw.
            adapter = SimpleAppsAdapter(updatedApp) {
                firebaseAnalytics?.videoAppChanged(it)

                activity?.run {
                    setExternalVideoApp(it.packageName)
                    loadVideoAppBroadcast()
                }

                (targetFragmentAdded() as CustomizeListener?)?.loadExternalVideos()
                (activity as? KidsVideoListener)?.externalVideoAppUpdated()
                dismiss()
            }
        }
    }

    /**
     * Each of the three show methods makes exactly one of the progress bar, list and message
     * visible.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.videos_apps_dialog_progress_bar)?.apply {
            visible()
        }
        contentView.findViewById<RecyclerView>(R.id.videos_apps_dialog_recycler)?.apply {
            gone()
        }
        contentView.findViewById<MessageView>(R.id.videos_apps_dialog_message)?.apply {
            gone()
        }
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.videos_apps_dialog_progress_bar)?.apply {
            gone()
        }
        contentView.findViewById<RecyclerView>(R.id.videos_apps_dialog_recycler)?.apply {
            visible()
        }
        contentView.findViewById<MessageView>(R.id.videos_apps_dialog_message)?.apply {
            gone()
        }
    }

    private fun showError(error: AppsError) {
        contentView.findViewById<ProgressBar>(R.id.videos_apps_dialog_progress_bar)?.apply {
            gone()
        }
        contentView.findViewById<RecyclerView>(R.id.videos_apps_dialog_recycler)?.apply {
            gone()
        }
        contentView.findViewById<MessageView>(R.id.videos_apps_dialog_message)?.apply {
            visible()
            // Both errors offer a reload that resends the load command, but these retries only log
            // failures instead of posting a notification.
            when (error) {
                AppsError.EmptyError -> {
                    setMessage(getString(R.string.message_error_empty))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        appDialogModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
                    }
                }
                AppsError.UnknownError -> {
                    setMessage(getString(R.string.message_error_unknown))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        appDialogModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
                    }
                }
            }
        }
    }

    /**
     * A closed set, so the when in showError needs no else branch.
     */
    private sealed class AppsError {
        object EmptyError : AppsError()
        object UnknownError : AppsError()
    }

    companion object {

        /**
         * The flag goes into arguments so it survives fragment recreation.
         */
        fun newInstance(isPremium: Boolean) = VideosAppsDialogFragment().apply {
            val args = Bundle()
            args.putBoolean(IS_PREMIUM, isPremium)

            this.arguments = args
        }

        private const val IS_PREMIUM = "isPremium"

    }

}
