/*
 * Creates ParentMessagesDialogModel instances for a ViewModelProvider, passing along the
 * repository service the factory was built with.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.RepositoryService

@Suppress("UNUSED")
class ParentMessagesDialogModelFactory(
  val repositoryService: RepositoryService
) : ViewModelProvider.NewInstanceFactory() {

  /**
   * Ignores modelClass.
   */
  override fun <T : ViewModel?> create(modelClass: Class<T>): T {
    return ParentMessagesDialogModel(repositoryService) as T
  }
}
