// Stand-in for Google Play Billing (Play can't be had): the sku details callback.
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {

    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>)
}
