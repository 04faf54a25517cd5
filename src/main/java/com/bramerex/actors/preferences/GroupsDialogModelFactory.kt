/*
 * Builds GroupsDialogModel with the given RepositoryService whatever modelClass is requested, so
 * the unchecked cast holds only for that class.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.RepositoryService

class GroupsDialogModelFactory(val repositoryService: RepositoryService): ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T = GroupsDialogModel(repositoryService) as T
}
