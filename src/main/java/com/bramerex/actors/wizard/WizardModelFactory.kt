/*
 * Creates the WizardModel with its three services; create ignores modelClass and returns a new
 * WizardModel cast to T for any requested class, so each call yields a fresh instance.
 */
package com.bramerex.actors.wizard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AppService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class WizardModelFactory(val appService: AppService,
                         val contextService: ContextService,
                         val repositoryService: RepositoryService): ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = WizardModel(appService, contextService, repositoryService) as T
}
