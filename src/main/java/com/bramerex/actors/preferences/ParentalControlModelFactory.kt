/*
 * Builds ParentalControlModel instances for the ViewModel provider, each sharing the one
 * repository service.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.RepositoryService

class ParentalControlModelFactory(val repositoryService: RepositoryService) :
        ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Ignores modelClass and always returns a ParentalControlModel cast to T.
        return ParentalControlModel(repositoryService) as T
    }

}
