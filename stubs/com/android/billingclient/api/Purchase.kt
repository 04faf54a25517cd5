// Stand-in for Google Play Billing (Play can't be had): an owned purchase. The stand-in client
// never makes one.
package com.android.billingclient.api

class Purchase internal constructor(
    val sku: String,
    val purchaseToken: String,
    val isAcknowledged: Boolean,
    val originalJson: String,
    val signature: String
) {

    class PurchasesResult internal constructor(val purchasesList: List<Purchase>)

    override fun toString(): String = "Purchase(sku=$sku, purchaseToken=$purchaseToken, isAcknowledged=$isAcknowledged)"
}
