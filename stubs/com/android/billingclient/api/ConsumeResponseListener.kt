// Stand-in for Google Play Billing (Play can't be had): the consume callback.
package com.android.billingclient.api

fun interface ConsumeResponseListener {

    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
