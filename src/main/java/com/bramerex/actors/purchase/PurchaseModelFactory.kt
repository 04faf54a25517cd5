/*
 * Lets the lifecycle provider build PurchaseModel around a given BillingService.
 */
package com.bramerex.actors.purchase

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.BillingService

class PurchaseModelFactory(val billingService: BillingService) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and always returns a PurchaseModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PurchaseModel(billingService) as T
}
