/*
 * Lets ViewModelProvider build AppPromotedModel with the repository and context services it needs.
 */
package com.bramerex.actors.apppromoted

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class AppPromotedModelFactory(val repositoryService: RepositoryService,
                              val contextService: ContextService): ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // modelClass is not checked, so every request returns a new AppPromotedModel cast to T.
        return AppPromotedModel(repositoryService, contextService) as T
    }

}
