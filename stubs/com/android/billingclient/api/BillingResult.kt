// Stand-in for Google Play Billing (Play can't be had): the result code of a billing call.
package com.android.billingclient.api

class BillingResult internal constructor(val responseCode: Int) {

    override fun toString(): String = "BillingResult(responseCode=$responseCode)"
}
