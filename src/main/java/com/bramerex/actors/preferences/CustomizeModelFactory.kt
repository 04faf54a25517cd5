/*
 * Creates a CustomizeModel with the given repository service, ignoring modelClass and casting the
 * result to T.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.RepositoryService

class CustomizeModelFactory(val repositoryService: RepositoryService)
    : ViewModelProvider.NewInstanceFactory(){

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return CustomizeModel(repositoryService) as T
    }
}
