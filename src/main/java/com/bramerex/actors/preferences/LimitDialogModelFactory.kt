/*
 * Builds a LimitDialogModel with the given repositoryService, whatever view-model class is
 * requested.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.RepositoryService

class LimitDialogModelFactory(
        val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {

    /**
     * The unchecked cast fails only where the result is used as T, if T isn't LimitDialogModel.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = LimitDialogModel(repositoryService) as T
}
