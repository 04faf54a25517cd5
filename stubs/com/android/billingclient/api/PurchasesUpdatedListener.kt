// Stand-in for Google Play Billing (Play can't be had): the purchase flow callback.
package com.android.billingclient.api

interface PurchasesUpdatedListener {

    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
