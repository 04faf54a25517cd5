// Stand-in for Google Play Billing (Play can't be had): the connection callback.
package com.android.billingclient.api

interface BillingClientStateListener {

    fun onBillingSetupFinished(result: BillingResult?)

    fun onBillingServiceDisconnected()
}
