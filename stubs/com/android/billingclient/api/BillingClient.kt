// Stand-in for Google Play Billing (Play can't be had): connects at once and answers as an unpaid
// user. Sku details are made from the asked skus with a placeholder price, no purchase is owned,
// and a purchase flow ends with USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    var isReady: Boolean = false
        private set

    @Retention(AnnotationRetention.SOURCE)
    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder internal constructor() {

        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient =
            BillingClient(listener ?: throw IllegalArgumentException("setListener was not called"))
    }

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    @Suppress("UNUSED_PARAMETER")
    fun isFeatureSupported(feature: String): BillingResult = BillingResult(BillingResponseCode.OK)

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.map { SkuDetails(it, PLACEHOLDER_PRICE) }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details)
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(owned[skuType].orEmpty())

    /**
     * No purchase can be made here: the flow ends at once with USER_CANCELED.
     */
    @Suppress("UNUSED_PARAMETER")
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    @Suppress("UNUSED_PARAMETER")
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken)
    }

    companion object {
        private const val PLACEHOLDER_PRICE = "-"

        // Owned purchases by SkuType; always empty here (the user has paid nothing).
        private var owned: Map<String, List<Purchase>> = emptyMap()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context): Builder = Builder()
    }
}
