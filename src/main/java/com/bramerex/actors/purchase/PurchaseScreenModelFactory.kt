/*
 * Gives the ViewModelProvider a PurchaseScreenModel built from the three services passed in.
 */
package com.bramerex.actors.purchase

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.BillingService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class PurchaseScreenModelFactory(val billingService: BillingService, val contextService: ContextService, val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {




    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // modelClass is ignored and the result is cast to T unchecked, so this only fits requests
        // for PurchaseScreenModel.
        return PurchaseScreenModel(billingService, contextService, repositoryService) as T
    }
}
