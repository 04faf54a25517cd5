// Stand-in for Google Play Billing (Play can't be had): which purchase to acknowledge.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {

    class Builder internal constructor() {

        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(purchaseToken ?: throw IllegalArgumentException("setPurchaseToken was not called"))
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
