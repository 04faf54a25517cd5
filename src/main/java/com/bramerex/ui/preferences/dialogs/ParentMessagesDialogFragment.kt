/*
 * Shows a bottom sheet that lists parent messages and lets the user add, edit and delete them
 * through a view model backed by a repository service. setupDialog wires the inflated layout, the
 * observers, the add button and the sheet behavior, then sends the first load command. The view
 * model answers through two live data streams, one carrying the list and one carrying a waiting,
 * success or failed state. Each add, edit or delete sends its command and then a load command in
 * one binding, so the list is read again from the model after the change.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addAllReloadsUi
import akme.behavior
import akme.gone
import akme.isShowAdsAlways
import akme.openPreferencesManageVideosDialog
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.ParentMessagesDialogModel
import com.bramerex.actors.preferences.ParentMessagesDialogModelFactory
import com.bramerex.models.Commands.DeleteParentMessageCommand
import com.bramerex.models.Commands.LoadParentMessagesCommand
import com.bramerex.models.Commands.NewParentMessageCommand
import com.bramerex.models.Commands.UpdateParentMessageCommand
import com.bramerex.models.Notifications.DefaultFailedNotification
import com.bramerex.models.ParentMessage
import com.bramerex.models.ViewItemState.FailedViewState
import com.bramerex.models.ViewItemState.SuccessViewState
import com.bramerex.models.ViewItemState.WaitingViewState
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.decorations.DividerDecoration
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.adapters.ParentMessagesAdapter
import com.bramerex.ui.wizard.WizardActivity

class ParentMessagesDialogFragment : BottomSheetDialogFragment() {

  /**
   * Lazy and nullable: it stays null if the fragment has no activity on first access, and the
   * analytics call in setupDialog is then skipped.
   */
  private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

  private val repositoryService = RepositoryService()

  /**
   * Scoped to this fragment through ViewModelProviders, with the factory handing it the repository
   * service created alongside the fragment.
   */
  internal val parentMessagesDialogModel by lazy { ViewModelProviders.of(this, ParentMessagesDialogModelFactory(repositoryService))[ParentMessagesDialogModel::class.java] }

  /**
   * Inflated once, with no parent, on first access; every findViewById in this class searches this
   * same view tree.
   */
  private val contentView: View by lazy { View.inflate(context, R.layout.parent_messages_dialog_fragment, null) }

  override fun setupDialog(dialog: Dialog, style: Int) {
    super.setupDialog(dialog, style)
    // Must run before the behavior lookup below, which reads contentView.parent; until the view is
    // set into the dialog it has no parent and that lookup finds nothing.
    dialog.setContentView(contentView)

    firebaseAnalytics?.openPreferencesManageVideosDialog()

    if (activity != null && activity?.isShowAdsAlways() == false) {
      arguments?.getBoolean("isPremium", false)
    }
    contentView.findViewById<LinearLayout>(R.id.parent_messages_dialog_ads)?.gone()

    // getInt returns 0 for a missing key, so a fragment built without a color skips this block,
    // the same as one given 0.
    arguments?.getInt(colorKey)?.let { color ->
      if (color != 0) {
        contentView.findViewById<LinearLayout>(R.id.parent_messages_dialog_title_content)?.setBackgroundColor(color)
        contentView.findViewById<MessageView>(R.id.parent_messages_dialog_message)?.setButtonColor(color)
      }
    }

    // The listener sees both key down and key up, and only ACTION_DOWN reloads, so one press
    // reloads once.
    dialog.setOnKeyListener { _, keyCode, event ->
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.action == KeyEvent.ACTION_DOWN) {
          (activity as? WizardActivity)?.reloadStep6()
        }
      }
      // Returning false leaves the event unconsumed, so the dialog still handles back and closes.
      return@setOnKeyListener false
    }

    // Observers are registered before the first load at the end of this method, so its state
    // changes reach the views.
    observeModel()

    contentView.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler).addItemDecoration(DividerDecoration(contentView.context))

    contentView.findViewById<ImageView>(R.id.parent_messages_dialog_add).setOnClickListener {
      fragmentManager?.let { fm ->
        AddParentMessageDialog()
            .apply {
              // The outer lambda is built and invoked at once, so its body runs each time
              // onDismiss fires: the new message is saved, the list reloaded after it, and the
              // activity asked to refresh its UI.
              onDismiss = { parentMessage ->
                {
                  binding {
                    parentMessagesDialogModel.send(NewParentMessageCommand(parentMessage)).not()
                    parentMessagesDialogModel.send(LoadParentMessagesCommand).not()
                  }.unsafeRunAsyncWithLog()
                  activity?.addAllReloadsUi()
                }.invoke()
              }
            }.apply {
              // Cleared again in onSaveInstanceState.
              setTargetFragment(this@ParentMessagesDialogFragment, 0)
            }.run { show(fm, "dialog") }
      }
    }

    (contentView.parent as? View)?.behavior()?.let { bottomSheetBehavior ->
      bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
      // Hiding the sheet is handled by this callback, which closes the dialog.
      bottomSheetBehavior.setBottomSheetCallback(bottomSheetBehaviorCallback)
    }

    // A failure of this first load is passed to the model as a DefaultFailedNotification, while
    // the reloads started by the retry buttons only log theirs.
    parentMessagesDialogModel.send(LoadParentMessagesCommand)
        .unsafeRunAsyncWithException { throwable ->
          parentMessagesDialogModel.notification(DefaultFailedNotification(throwable))
        }
  }

  private fun observeModel() {
    // Null or empty lists are ignored, so the recycler keeps whatever adapter it had; an empty
    // result is shown through viewState instead, as a SuccessViewState with empty set.
    parentMessagesDialogModel.parentMessagesState.observe(this, Observer { parentMessages ->
      if (parentMessages.isNullOrEmpty()) {
        return@Observer
      } else {
        loadParentMessages(parentMessages)
      }
    })
    // A null viewState or state matches no branch and leaves the views as they are.
    parentMessagesDialogModel.viewState.observe(this, Observer { viewState ->
      when (val state = viewState?.state) {
        WaitingViewState -> showLoading()
        is SuccessViewState -> if (state.empty) showError(ParentMessagesError.EmptyError) else showData()
        is FailedViewState -> showError(ParentMessagesError.UnknownError)
      }
    })
  }

  private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN) {
        (activity as? WizardActivity)?.reloadStep6()
        // Runs after the host reload, so a WizardActivity refreshes its step before this dialog
        // goes away.
        dismiss()
      }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Drop the target fragment reference before the state is saved
    setTargetFragment(null, -1)
  }

  private fun loadParentMessages(parentMessages: List<ParentMessage>) {

    // A new adapter is built for each non-empty list. The first callback edits a message: the
    // dialog opens prefilled with its text under key_name and its position under key_type, but the
    // update is sent only if the message has an id.
    contentView.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler)?.adapter = ParentMessagesAdapter(parentMessages,
        { parentMessage ->
          fragmentManager?.let { fm ->
            AddParentMessageDialog()
                .apply {
                  arguments = Bundle().apply {
                    putString("key_name", parentMessage.message)
                    putInt("key_type", parentMessage.position)
                  }
                  onDismiss = { newParentMessage ->
                    {
                      parentMessage.id?.let {
                        binding {
                          // Keeps the old id and replaces text, play state and message type with
                          // the values from the edit dialog.
                          parentMessagesDialogModel.send(UpdateParentMessageCommand(it, newParentMessage.message, newParentMessage.playState, newParentMessage.typeMessage)).not()
                          parentMessagesDialogModel.send(LoadParentMessagesCommand).not()
                        }.unsafeRunAsyncWithLog()
                        activity?.addAllReloadsUi()
                      }
                    }.invoke()
                  }
                }.apply {
                  setTargetFragment(this@ParentMessagesDialogFragment, 0)
                }.run { show(fm, "dialog") }
          }
        },
        { parentMessage ->
          parentMessage.id?.let {
            // A message with a null id is neither deleted nor reloaded.
            binding {
              parentMessagesDialogModel.send(DeleteParentMessageCommand(it)).not()
              parentMessagesDialogModel.send(LoadParentMessagesCommand).not()
            }.unsafeRunAsyncWithLog()
          }
        })
  }

  /**
   * Together with showData and showError, leaves one of progress bar, list and message view
   * visible.
   */
  private fun showLoading() {
    contentView.findViewById<ProgressBar>(R.id.parent_messages_dialog_progress_bar)?.visible()
    contentView.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler)?.gone()
    contentView.findViewById<MessageView>(R.id.parent_messages_dialog_message)?.gone()
  }

  private fun showData() {
    contentView.findViewById<ProgressBar>(R.id.parent_messages_dialog_progress_bar)?.gone()
    contentView.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler)?.visible()
    contentView.findViewById<MessageView>(R.id.parent_messages_dialog_message)?.gone()
  }

  private fun showError(error: ParentMessagesError) {

    contentView.findViewById<ProgressBar>(R.id.parent_messages_dialog_progress_bar)?.gone()
    contentView.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler)?.gone()
    contentView.findViewById<MessageView>(R.id.parent_messages_dialog_message)?.apply {
      visible()
      // Both errors differ only in their message text; the button sends a new load command either
      // way.
      when (error) {
        ParentMessagesError.EmptyError -> {
          setMessage(getString(R.string.message_error_empty))
          setButtonLabel(getString(R.string.reload))
          setOnClickListener {
            parentMessagesDialogModel.send(LoadParentMessagesCommand)
                .unsafeRunAsyncWithLog()
          }
        }
        ParentMessagesError.UnknownError -> {
          setMessage(getString(R.string.message_error_unknown))
          setButtonLabel(getString(R.string.reload))
          setOnClickListener {
            parentMessagesDialogModel.send(LoadParentMessagesCommand)
                .unsafeRunAsyncWithLog()
          }
        }
      }
    }
  }

  /**
   * Sealed and private, so the when in showError covers every case without an else branch.
   */
  private sealed class ParentMessagesError {
    object EmptyError : ParentMessagesError()
    object UnknownError : ParentMessagesError()
  }

  companion object {

    const val colorKey = "colorKey"

    /**
     * The color is stored only when non-null; setupDialog then reads 0 and keeps the layout's
     * default colors.
     */
    fun newInstance(isPremium: Boolean, color: Int? = null): ParentMessagesDialogFragment {
      return ParentMessagesDialogFragment().apply {
        arguments = Bundle().apply {
          putBoolean("isPremium", isPremium)
          if (color != null) putInt(colorKey, color)
        }
      }
    }
  }
}
