/*
 * Drives a bottom-sheet dialog from two LiveData streams of GroupsDialogModel. groupsState fills
 * the RecyclerView with a fresh GroupsAdapter, and viewState switches between progress bar, list
 * and message view. Each load, add, rename and delete is an Arrow IO program run asynchronously,
 * and failures are sent back to the model as a DefaultFailedNotification. Changes pass through
 * applyChange, which flags the apps for reload, runs the command and then reloads the groups.
 * While the instance state is saved, the target fragment is detached, and onStart restores it.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addGroup
import akme.addReloadUi
import akme.behavior
import akme.changeNameGroup
import akme.gone
import akme.openPreferencesManageGroupDialog
import akme.removeGroup
import akme.targetFragmentAdded
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.GroupsDialogModel
import com.bramerex.actors.preferences.GroupsDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.models.GroupApp
import com.bramerex.models.Notifications
import com.bramerex.models.ReloadUi
import com.bramerex.models.ViewItemState
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.ParentalAppsListener
import com.bramerex.ui.preferences.adapters.GroupsAdapter

/**
 * Lists the groups of apps with the number of apps in each, and adds, renames and deletes groups.
 * Group 1 is the default group: GroupsAdapter gives it no menu, so it can be neither renamed nor
 * deleted. After each change the groups are reloaded here and passed to the target fragment.
 */
class GroupAppsDialogFragment : BottomSheetDialogFragment() {

    /**
     * Lazy, and null while the fragment has no activity, so each analytics call below uses ?. and
     * is skipped in that case.
     */
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    /**
     * The same instance is handed both to repositoryModel and to the view model factory.
     */
    private val repositoryService = RepositoryService()

    private val repositoryModel = RepositoryStatelessModel(repositoryService)

    /**
     * Lazy because ViewModelProviders.of throws for a fragment that isn't attached. The first use
     * is in setupDialog.
     */
    private val groupsDialogModel by lazy {
        ViewModelProviders.of(this, GroupsDialogModelFactory(repositoryService))
            .get(GroupsDialogModel::class.java)
    }

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit

        // Swiping the sheet fully down hides it. Calling dismiss then removes the fragment as
        // well.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }
    }

    /**
     * Inflated once with no parent and made the dialog's content in setupDialog. Every later view
     * lookup in this class searches inside it.
     */
    private val contentView by lazy { View.inflate(context, R.layout.groups_dialog_fragment, null) }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)

        firebaseAnalytics?.openPreferencesManageGroupDialog()

        // Like the other dialogs, the ads row is always hidden.
        contentView.findViewById<LinearLayout>(R.id.groups_dialog_ads)?.gone()

        // Null values are skipped. Each non-null list replaces the whole adapter through
        // loadGroups.
        groupsDialogModel.groupsState.observe(this, Observer {
            it?.let { groups -> loadGroups(groups) }
        })

        groupsDialogModel.viewState.observe(this, Observer {
            // A successful but empty load shows the empty-list message instead of an empty list.
            // Any other state leaves the views as they are.
            when (val state = it?.state) {
                ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> if (state.empty) showError(getString(R.string.message_error_empty)) else showData()
                is ViewItemState.FailedViewState -> showError(getString(R.string.message_error_unknown))
                else -> Unit
            }
        })

        ((contentView.parent as? View)?.behavior())?.apply {
            // The behaviour belongs to the parent view the dialog wraps around contentView, so
            // this runs only after setContentView. If that parent isn't a View, neither the peek
            // height nor the callback is set.
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        contentView.findViewById<RecyclerView>(R.id.groups_dialog_recycler).layoutManager =
            LinearLayoutManager(contentView.context)

        contentView.findViewById<ImageView>(R.id.groups_dialog_add).setOnClickListener {
            // A new group starts with an empty name field under the "new group" title.
            showEditName(getString(R.string.groups_new_title), null) { name ->
                firebaseAnalytics?.addGroup()
                applyChange(repositoryModel.send(Commands.SaveGroupCommand(name)))
            }
        }

        // First load, started as soon as the dialog is set up. An error is handed to the view
        // model as a DefaultFailedNotification.
        loadGroupsIO().unsafeRunAsyncWithException {
            groupsDialogModel.notification(Notifications.DefaultFailedNotification(it)).unsafeRunAsyncWithLog()
        }
    }

    /**
     * Holds the target fragment and its request code from onSaveInstanceState until the next
     * onStart. A null target means there is nothing to restore.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // Restores the target and then clears the holder, so a later start without a save in
        // between changes nothing.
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
     * Each list gets a new adapter. The two lambdas are a row's rename and delete actions, each
     * called with the group id and the group.
     */
    private fun loadGroups(groups: List<Pair<GroupApp, Int>>) {
        contentView.findViewById<RecyclerView>(R.id.groups_dialog_recycler)?.adapter = GroupsAdapter(
            groups,
            { id, group ->
                showEditName(getString(R.string.change_name), group.name) { name ->
                    firebaseAnalytics?.changeNameGroup()
                    applyChange(repositoryModel.send(Commands.UpdateNameGroupCommand(id, name)))
                }
            },
            { id, _ ->
                firebaseAnalytics?.removeGroup()
                // Delete is sent through groupsDialogModel, while add and rename go through
                // repositoryModel. In every case applyChange reloads afterwards.
                applyChange(groupsDialogModel.send(Commands.DeleteGroupCommand(id)))
            }
        )
    }

    /**
     * Runs the change, then reloads the list here and hands the new groups to the target fragment.
     * The launcher reloads its apps on its next start.
     */
    private fun applyChange(change: IO<Unit>) {
        // The reload flag is set before the change runs, so it stays set even if the change fails.
        context?.addReloadUi(ReloadUi.AppsReloadUi)
        // Inside binding, !change runs the command, and loadGroupsIO runs only after it has
        // completed without error. An error in either step ends the program and reaches the
        // handler below.
        binding {
            !change
            !loadGroupsIO()
        }.unsafeRunAsyncWithException {
            groupsDialogModel.notification(Notifications.DefaultFailedNotification(it)).unsafeRunAsyncWithLog()
        }
    }

    private fun loadGroupsIO(): IO<Unit> = binding {
        // LoadGroupsCommand is sent twice: the first send is run only for its effect, and the
        // result of the second is what gets passed on.
        !groupsDialogModel.send(Commands.LoadGroupsCommand())
        val groups = !groupsDialogModel.sendGetGroups(Commands.LoadGroupsCommand())
        // The listener moves to the UI thread itself.
        (targetFragmentAdded() as ParentalAppsListener?)?.loadGroups(groups)
        Unit
    }

    /**
     * Opens EditTextDialog with a title and an optional starting name. On dismiss the typed text
     * is trimmed and passed to onName, so "  Cars " arrives as "Cars".
     */
    private fun showEditName(title: String, name: String?, onName: (String) -> Unit) {
        // With no fragment manager no dialog opens, and onName is never called.
        fragmentManager?.let {
            EditTextDialog().apply {
                arguments = Bundle().apply {
                    putString(EditTextDialog.keyTitle, title)
                    // Adding passes null here and leaves the field empty. Renaming passes the
                    // group's current name.
                    putString(EditTextDialog.keyName, name)
                }
                // An empty name is not stored.
                onDismiss = { text -> if (text.isNotBlank()) onName(text.trim()) }
            }.show(it, "dialog")
        }
    }

    /**
     * showLoading, showData and showError each make one of progress bar, list and message visible
     * and hide the other two.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.groups_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.groups_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.groups_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.groups_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.groups_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.groups_dialog_message)?.gone()
    }

    private fun showError(message: String) {
        contentView.findViewById<ProgressBar>(R.id.groups_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.groups_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.groups_dialog_message)?.apply {
            visible()
            setMessage(message)
            setButtonLabel(getString(R.string.reload))
            // The reload button retries only the load. Its result arrives through the same
            // LiveData observers, and a failure goes only to unsafeRunAsyncWithLog, not to the
            // model's notification.
            setOnClickListener { loadGroupsIO().unsafeRunAsyncWithLog() }
        }
    }

    companion object {

        /**
         * The flag is stored under the same key as the sibling dialogs.
         */
        fun newInstance(isPremium: Boolean) = GroupAppsDialogFragment().apply {
            arguments = Bundle().apply { putBoolean("isPremium", isPremium) }
        }
    }
}
