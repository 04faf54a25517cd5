/*
 * Shows a bottom sheet that lists applications for one group, lets the user select or deselect
 * them, and saves each change through AppDialogModel commands. setupDialog inflates the content,
 * reads the arguments, registers the model observers, sets up the sheet and then sends the load
 * commands. The three observers drive the title, the list adapter, and which of the progress bar,
 * list or message is visible. The adapter's toggle callbacks persist the change and refresh the
 * title, and reloadTitle also passes the selection on to the target fragment. The target fragment
 * is cleared while state is saved and restored in onStart.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addReloadUi
import akme.appChanged
import akme.behavior
import akme.gone
import akme.isShowAdsAlways
import akme.openPreferencesAppsDialog
import akme.targetFragmentAdded
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.AppDialogModel
import com.bramerex.actors.preferences.AppDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Notifications
import com.bramerex.models.ReloadUi
import com.bramerex.models.ViewItemState
import com.bramerex.services.AppService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.ParentalAppsListener
import com.bramerex.ui.preferences.adapters.AppsAdapter

class AppsDialogFragment : BottomSheetDialogFragment(), AppService {

    companion object {
        /**
         * Key for the group id that newInstance writes; setupDialog reads it back and falls back
         * to 1.
         */
        private const val groupIdKey = "groupIdKey"

        /**
         * Both values go into the arguments bundle, which is kept when the framework recreates the
         * fragment.
         */
        fun newInstance(isPremium: Boolean, groupId: Long): AppsDialogFragment =
            AppsDialogFragment().apply {

                arguments = Bundle().apply {
                    putBoolean("isPremium", isPremium)
                    putLong(groupIdKey, groupId)
                }
            }
    }

    /**
     * The viewState observer picks the error type: EmptyError for a success with no items,
     * UnknownError for a failed state.
     */
    private sealed class AppsError {
        object EmptyError : AppsError()
        object UnknownError : AppsError()
    }

    private val bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit

            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet fully hidden dismisses the dialog, so it is not left open
                // while invisible.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }
        }

    /**
     * Lazy and nullable: if there is no activity on first access, this stays null and every
     * analytics call is skipped.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }
    private val repositoryService: RepositoryService = RepositoryService()
    private val repositoryModel: RepositoryStatelessModel = RepositoryStatelessModel(repositoryService)

    /**
     * Lazy so the view model is first requested in setupDialog, once the fragment is attached; the
     * factory receives this fragment as the AppService.
     */
    private val appDialogModel: AppDialogModel by lazy {
        ViewModelProviders.of(this, AppDialogModelFactory(this, repositoryService))
            .get(AppDialogModel::class.java)
    }

    /**
     * Inflated once; every findViewById call below searches this same view.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.apps_dialog_fragment, null)
    }

    /**
     * Matches the argument fallback; group 1 is also the id that gets the localized default name.
     */
    private var groupId: Long = 1L
    private var groupName: String = ""

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        dialog.setContentView(contentView)

        firebaseAnalytics?.openPreferencesAppsDialog()

        val isPremium: Boolean = activity?.isShowAdsAlways() == false && arguments?.getBoolean("isPremium", false) ?: false
        // Missing arguments or a missing key both give group 1.
        groupId = arguments?.getLong(groupIdKey, 1L) ?: 1L

        val adsLayout: LinearLayout? = contentView.findViewById(R.id.apps_dialog_ads)
        adsLayout?.gone()

        // Observers are registered before the load commands below are sent.
        observeModel()

        // After setContentView the parent is the sheet container; if it has no behavior, the peek
        // height and hide callback are not set.
        val bottomSheetBehavior: BottomSheetBehavior<View>? = (contentView.parent as? View)?.behavior()
        when {
            bottomSheetBehavior != null -> {
                bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
                bottomSheetBehavior.setBottomSheetCallback(bottomSheetBehaviorCallback)
            }
        }

        // Loads the apps first, then the group; an error in the first send stops the second, and
        // any failure is reported as DefaultFailedNotification.
        binding {
            !appDialogModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId))
            !appDialogModel.send(Commands.LoadGroupCommand(groupId = groupId))
        }.unsafeRunAsyncWithException {
            appDialogModel.notification(Notifications.DefaultFailedNotification(it))
        }
    }

    /**
     * Holds the target fragment and request code between onSaveInstanceState and the next onStart.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // Clearing pausedTarget afterwards means the target is restored only once per save.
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

    private fun observeModel() {
        appDialogModel.groupState.observe(this, Observer {
            it?.let { groupApp ->
                groupName = when (groupApp.id) {
                    1L -> getString(R.string.groups_default_name)
                    else -> groupApp.name
                }
                reloadTitle()
            }
        })
        appDialogModel.appSelectionState.observe(this, Observer {
            it?.let { appSelectionState ->
                when {
                    // An empty list leaves the current adapter in place; the empty message comes
                    // from the viewState observer instead.
                    appSelectionState.apps.isEmpty() -> Unit
                    else -> loadApps(appSelectionState.apps, appSelectionState.selectedApps)
                }
            }
        })

        appDialogModel.viewState.observe(this, Observer {
            // A null value matches no branch, so the visible views stay as they are.
            when (val state = it?.state) {
                is ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> when {
                    state.empty -> showError(AppsError.EmptyError)
                    else -> showData()
                }
                is ViewItemState.FailedViewState -> showError(AppsError.UnknownError)
            }
        })
    }

    /**
     * Package manager for AppService; null while the fragment has no activity.
     */
    override fun getPackageManager(): PackageManager? = activity?.packageManager

    private fun loadApps(apps: List<Application>, selectedApps: List<Application>) {
        contentView.findViewById<RecyclerView>(R.id.apps_dialog_recycler)?.let {
            // Apps are sorted by name and the selection is passed as is; the first callback
            // handles a selection and saves, and the second handles a deselection and deletes.
            it.adapter = AppsAdapter(apps.sortedBy { app -> app.name },
                selectedApps,
                {
                    firebaseAnalytics?.appChanged(true, it)
                    context?.addReloadUi(ReloadUi.AppsReloadUi)
                    reloadTitle()
                    // The app is copied with this dialog's groupId so the record belongs to this
                    // group; the title updates before the save finishes, and save errors are only
                    // logged.
                    appDialogModel.send(Commands.SaveAppCommand(app = it.copy(groupId = groupId))).unsafeRunAsyncWithLog()
                },
                {
                    firebaseAnalytics?.appChanged(false, it)
                    context?.addReloadUi(ReloadUi.AppsReloadUi)
                    reloadTitle()
                    appDialogModel.send(Commands.DeleteAppCommand(app = it.copy(groupId = groupId))).unsafeRunAsyncWithLog()
                }
            )
        }

        // Refreshes the title after the new adapter is set, so the count matches the new
        // selection.
        reloadTitle()
    }

    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.apps_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.apps_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.apps_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.apps_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.apps_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.apps_dialog_message)?.gone()
    }

    /**
     * Hides the progress bar and list, then shows the message view with a reload action.
     */
    private fun showError(error: AppsError) = contentView.findViewById<ProgressBar>(R.id.apps_dialog_progress_bar)?.gone().let {
        contentView.findViewById<RecyclerView>(R.id.apps_dialog_recycler)?.gone()

        contentView.findViewById<MessageView>(R.id.apps_dialog_message)?.apply {
            visible()

            when (error) {
                is AppsError.EmptyError -> {
                    setMessage(getString(R.string.message_error_empty))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        // Reload sends only LoadAppsByGroupCommand; the group title is not
                        // reloaded.
                        appDialogModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId)).unsafeRunAsyncWithLog()
                    }
                }
                is AppsError.UnknownError -> {
                    setMessage(getString(R.string.message_error_unknown))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        appDialogModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId)).unsafeRunAsyncWithLog()
                    }
                }
            }
        }
    }

    /**
     * Does nothing until loadApps has set an AppsAdapter, so a group name that arrives earlier
     * appears only once apps load. For example, with group "Work" and 3 selected apps, the title
     * is "Work: " followed by the formatted string containing "3". The same selection is then
     * passed to the target fragment if it is a ParentalAppsListener.
     */
    private fun reloadTitle() {
        (contentView.findViewById<RecyclerView>(R.id.apps_dialog_recycler).adapter as? AppsAdapter)?.let {
            val totalLayout: String = it.selected.size.toString()
            val groupLabel = if (groupName.isNotEmpty()) "$groupName: " else ""
            val selectedLabel = groupLabel + getString(R.string.preferences_dialog_apps, totalLayout)
            contentView.findViewById<TextView>(R.id.apps_dialog_title).text = selectedLabel
            (targetFragmentAdded() as? ParentalAppsListener)?.loadApps(it.selected)
        }
    }
}
