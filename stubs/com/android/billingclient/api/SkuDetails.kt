// Stand-in for Google Play Billing (Play can't be had): a product as the store would list it.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String, val price: String) {

    override fun toString(): String = "SkuDetails(sku=$sku, price=$price)"
}
