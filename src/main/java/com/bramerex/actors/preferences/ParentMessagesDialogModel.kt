/*
 * Turns parent-message commands into deferred IO actions over RepositoryService and exposes the
 * results through two State holders. Each handled command marks viewState waiting and performs its
 * repository write, if any. It then reloads the full message list, posts it to parentMessagesState
 * and marks success with a flag for whether the list is empty. Failures reported through
 * notification move viewState to failed. Nothing runs until the caller executes the returned IO.
 */
package com.bramerex.actors.preferences

import akme.State
import akme.failed
import akme.success
import akme.waiting

import androidx.lifecycle.ViewModel

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.bramerex.models.Commands
import com.bramerex.models.Notifications
import com.bramerex.models.ParentMessage
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

@Suppress("UNUSED")
class ParentMessagesDialogModel(
  val repositoryService: RepositoryService
) : ViewModel() {

  /**
   * Inside each binding block, bind() runs the steps in order; if a repository step fails, the
   * later steps, including the success update, do not run.
   */
  fun send(command: Commands): IO<Unit> {
    return when (command) {
      is Commands.LoadParentMessagesCommand -> binding {
        viewState.waiting()

        val messages = repositoryService.getParentMessages()
          .bind()

        parentMessagesState.postValue(messages)

        // The flag is true when the reloaded list has zero entries.
        viewState.success(messages.isEmpty())
      }
      is Commands.NewParentMessageCommand -> binding {

        viewState.waiting()

        repositoryService.saveParentMessage(
          command.parentMessage.message,
          command.parentMessage.playState,
          command.parentMessage.typeMessage
        ).bind()

        // The list is reloaded rather than edited locally, so the posted list reflects what the
        // repository holds after the save.
        val messages = repositoryService.getParentMessages()
          .bind()

        parentMessagesState.postValue(messages)

        viewState.success(messages.isEmpty())
      }
      is Commands.UpdateParentMessageCommand -> binding {

        viewState.waiting()

        repositoryService.updateParentMessage(
          command.id,
          command.message,
          command.playState,
          command.typeMessage
        ).bind()

        val messages = repositoryService.getParentMessages()
          .bind()

        parentMessagesState.postValue(messages)

        viewState.success(messages.isEmpty())
      }
      is Commands.DeleteParentMessageCommand -> binding {

        viewState.waiting()

        repositoryService.deleteParentMessage(command.id)
          .bind()

        val messages = repositoryService.getParentMessages()
          .bind()

        parentMessagesState.postValue(messages)

        viewState.success(messages.isEmpty())
      }
      else -> command.toIO()
    }
  }

  fun notification(notification: Notifications): IO<Unit> = when (notification) {
    is Notifications.DefaultFailedNotification -> IO {
      viewState.failed(notification.ex)
    }
    else -> notification.toIO()
  }

  val parentMessagesState = State<List<ParentMessage>>()

  /**
   * Starts as IdleViewState before any command is sent.
   */
  val viewState = State<ViewState>(ViewState(ViewItemState.IdleViewState))
}
