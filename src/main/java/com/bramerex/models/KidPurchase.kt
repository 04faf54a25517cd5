/*
 * Lists the fixed set of billing products as singletons of a sealed class, each pairing a SKU
 * string with whether it is a subscription. The subscription flag picks the Play Billing SKU type,
 * apply() turns a SKU string back into its object, and the list helpers group the objects for
 * queries by type.
 */
package com.bramerex.models

import com.android.billingclient.api.BillingClient

sealed class KidPurchase(val sku: String, val subs: Boolean) {

    /**
     * Computed on each read: subs true gives the SUBS type, false gives INAPP.
     */
    val skuType get() = if (subs) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP

    object LocalPurchase: KidPurchase("com.bramerex.premium.local", false)
    object RemoteMonthlyPurchase: KidPurchase("com.bramerex.premium.remote.montly", true)
    object RemoteThreeMonthlyPurchase: KidPurchase("com.bramerex.premium.remote.three_montly", true)
    object RemoteSixMonthlyPurchase: KidPurchase("com.bramerex.premium.remote.six_montly", true)
    object RemoteForeverPurchase: KidPurchase("com.bramerex.premium.remote.forever", false)

    companion object {

        /**
         * Each remote SKU below starts with this string; the local SKU does not.
         */
        const val remotePrefix = "com.bramerex.premium.remote"

        /**
         * Exact string match only, so an unknown SKU or the bare prefix returns null.
         */
        fun apply(sku: String): KidPurchase? {
            return when(sku) {
                LocalPurchase.sku -> LocalPurchase
                RemoteMonthlyPurchase.sku -> RemoteMonthlyPurchase
                RemoteThreeMonthlyPurchase.sku -> RemoteThreeMonthlyPurchase
                RemoteSixMonthlyPurchase.sku -> RemoteSixMonthlyPurchase
                RemoteForeverPurchase.sku -> RemoteForeverPurchase
                else -> null
            }
        }

        /**
         * Five entries, the two in-app products first, then the three subscriptions.
         */
        fun all(): List<KidPurchase> = allInAppsPurchases() + allSubsPurchases()
        fun allInAppsPurchases(): List<KidPurchase> {
            return listOf(LocalPurchase, RemoteForeverPurchase)
        }
        fun allSubsPurchases(): List<KidPurchase> {
            return listOf(RemoteMonthlyPurchase, RemoteThreeMonthlyPurchase, RemoteSixMonthlyPurchase)
        }

    }

}
