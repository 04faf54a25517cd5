// Stand-in for Google Play Billing (Play can't be had): the acknowledge callback.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {

    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
