/*
 * Shows a bottom-sheet list of applications that the user can toggle, and keeps a target fragment
 * and the repository in step with each change. setupDialog inflates the layout once, subscribes to
 * the dialog model's two live streams and only then sends the load command, so its results drive
 * loadApps and the show methods that switch between progress bar, list and message. Each toggle
 * logs an analytics event, queues a UI reload, pushes the adapter's selection to the target
 * fragment and sends a save or delete command through a separate stateless model. The target
 * fragment is detached in onSaveInstanceState and put back in onStart.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addReloadUi
import akme.behavior
import akme.gone
import akme.isShowAdsAlways
import akme.brameRexAppChanged
import akme.openPreferencesBrameRexAppsDialog
import akme.targetFragmentAdded
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible
import android.app.Dialog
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
import com.bramerex.actors.preferences.BrameRexAppDialogModel
import com.bramerex.actors.preferences.BrameRexAppDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.BrameRexApplication
import com.bramerex.models.Notifications
import com.bramerex.models.ReloadUi
import com.bramerex.models.ViewItemState
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.ParentalAppsListener
import com.bramerex.ui.preferences.adapters.BrameRexAppsAdapter

class BrameRexAppsDialogFragment : BottomSheetDialogFragment() {

    /**
     * Lazy and nullable: null when no activity is attached at first use, which is why every
     * analytics call below goes through ?.
     */
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    /**
     * One service instance backs both the stateless model and the view-model factory, so loading
     * and the save/delete commands share it.
     */
    private val repositoryService = RepositoryService()

    private val repositoryModel = RepositoryStatelessModel(repositoryService)

    private val brameRexAppDialogModel by lazy {
        ViewModelProviders.of(this, BrameRexAppDialogModelFactory(repositoryService))
            .get(BrameRexAppDialogModel::class.java)
    }

    /**
     * Swiping the sheet fully down reaches STATE_HIDDEN and dismisses the dialog; every other
     * state is ignored.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                else -> Unit
            }
        }
    }

    /**
     * Inflated without a parent on first access and reused afterwards, so every findViewById in
     * this class searches the same view tree.
     */
    private val contentView by lazy { View.inflate(context, R.layout.kids_launcher_apps_fragment, null) }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        firebaseAnalytics?.openPreferencesBrameRexAppsDialog()

        if (activity?.isShowAdsAlways() == false) {
            arguments?.getBoolean("isPremium", false)
        }
        contentView.findViewById<LinearLayout>(R.id.kl_apps_dialog_ads)?.gone()

        // Both observers are bound to this fragment's lifecycle; a null emission is skipped.
        brameRexAppDialogModel.appSelectionState.observe(this, Observer {
            it?.apply { loadApps(it.apps, it.selectedApps) }
        })

        // A successful but empty load is shown as an error with a reload button rather than an
        // empty list; a null state falls to else and changes nothing.
        brameRexAppDialogModel.viewState.observe(this, Observer {
            when (val state = it?.state) {
                ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> if (state.empty) showError(AppsError.EmptyError) else showData()
                is ViewItemState.FailedViewState -> showError(AppsError.UnknownError)
                else -> Unit
            }
        })

        ((contentView.parent as? View)?.behavior())?.apply {
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        // Sent after the observers are registered so the states it produces reach them; an
        // exception becomes a failed notification on the model.
        brameRexAppDialogModel.send(Commands.LoadKidLauncherAppsCommand())
            .unsafeRunAsyncWithException {
                brameRexAppDialogModel.notification(Notifications.DefaultFailedNotification(it))
            }
    }

    /**
     * Holds the target across a save-then-start cycle; -1 is the request code paired with no
     * target.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // Restores at most once: the field is cleared, so a later onStart without a prior save
        // leaves the target alone.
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
     * Rebuilds the adapter on each selection-state emission; apps are sorted by name, so Maps,
     * Clock, Camera are listed as Camera, Clock, Maps, while selectedApps is passed as received.
     */
    private fun loadApps(
        apps: List<Application>,
        selectedApps: List<Application>
    ) {
        contentView.findViewById<RecyclerView>(R.id.kl_apps_dialog_recycler)?.apply {
            val appsList = apps.sortedBy { it.name }

            adapter = BrameRexAppsAdapter(
                appsList,
                selectedApps,
                {
                    // This callback logs with true and sends a delete; the second one logs with
                    // false and sends a save.
                    firebaseAnalytics?.brameRexAppChanged(true, it)
                    this@BrameRexAppsDialogFragment.context?.addReloadUi(ReloadUi.AppsReloadUi)
                    // The parent gets the adapter's own selection before the repository command is
                    // sent, so it does not wait for the write to finish.
                    loadAppOnParent()
                    repositoryModel.send(Commands.DeleteBrameRexAppCommand(BrameRexApplication(it.app)))
                        .unsafeRunAsyncWithLog()
                },
                {
                    firebaseAnalytics?.brameRexAppChanged(false, it)
                    this@BrameRexAppsDialogFragment.context?.addReloadUi(ReloadUi.AppsReloadUi)
                    loadAppOnParent()
                    repositoryModel.send(Commands.SaveBrameRexAppCommand(BrameRexApplication(it.app)))
                        .unsafeRunAsyncWithLog()
                })
        }
    }

    /**
     * Each of the three show methods leaves exactly one of progress bar, list and message visible.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.kl_apps_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.kl_apps_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.kl_apps_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.kl_apps_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.kl_apps_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.kl_apps_dialog_message)?.gone()
    }

    private fun showError(error: AppsError) {
        contentView.findViewById<ProgressBar>(R.id.kl_apps_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.kl_apps_dialog_recycler)?.gone()

        contentView.findViewById<MessageView>(R.id.kl_apps_dialog_message)?.apply {
            visible()
            when (error) {
                AppsError.EmptyError -> {
                    setMessage(getString(R.string.message_error_empty))
                    setButtonLabel(getString(R.string.reload))
                    // The reload button re-sends the load command, but here a failure is only
                    // logged instead of being turned into a notification as in setupDialog.
                    setOnClickListener { brameRexAppDialogModel.send(Commands.LoadKidLauncherAppsCommand()).unsafeRunAsyncWithLog() }
                }
                AppsError.UnknownError -> {
                    setMessage(getString(R.string.message_error_unknown))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener { brameRexAppDialogModel.send(Commands.LoadKidLauncherAppsCommand()).unsafeRunAsyncWithLog() }
                }
            }
        }
    }

    /**
     * Returns quietly when the list has no adapter yet, for example before the first selection
     * state arrives.
     */
    private fun loadAppOnParent() {
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.kl_apps_dialog_recycler)
        val adapter = recyclerView.adapter as? BrameRexAppsAdapter ?: return
        (targetFragmentAdded() as ParentalAppsListener?)?.loadBrameRexApps(adapter.selected)
    }

    /**
     * Chooses the message text in showError; both cases offer the same reload action.
     */
    private sealed class AppsError {
        object EmptyError : AppsError()
        object UnknownError : AppsError()
    }

    companion object {

        /**
         * The premium flag is stored in the arguments bundle under "isPremium", so it is kept when
         * the fragment is recreated.
         */
        fun newInstance(isPremium: Boolean) = BrameRexAppsDialogFragment().apply {
            arguments = Bundle().apply { putBoolean("isPremium", isPremium) }
        }
    }
}
