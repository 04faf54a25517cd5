// Stand-in for Google Play Billing (Play can't be had): which skus to describe.
package com.android.billingclient.api

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val skuType: String) {

    class Builder internal constructor() {

        /**
         * Play Billing's build throws when type or skus are unset; here they default.
         */
        private var skus: List<String> = emptyList()
        private var skuType: String = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>): Builder {
            this.skus = skus
            return this
        }

        fun setType(skuType: String): Builder {
            this.skuType = skuType
            return this
        }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
