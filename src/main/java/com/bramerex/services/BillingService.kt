/*
 * Wraps the Play Billing client so that callers get Arrow IO values for connecting, querying SKUs
 * and purchases, launching a purchase flow and acknowledging purchases. startConnection must run
 * first: it builds the client, and its setup callback sets isConnected, which the query, consume,
 * acknowledge and purchase-flow methods check before touching the client. Purchase results arrive
 * through purchasesUpdatedListener. It verifies each purchase's signature in handlePurchase,
 * acknowledges unacknowledged ones, appends them to userPurchases and then hands the whole
 * accumulated list to billingListener. Callback-style client calls are bridged into IO through
 * IO.async, with successes passed as Right values and failures as Left BillingException values.
 */
package com.bramerex.services

import akme.AkmeException.BillingException
import akme.logD
import akme.logE
import akme.orIO
import akme.unsafeRunAsyncWithLog
import android.app.Activity
import arrow.core.left
import arrow.core.right
import arrow.effects.IO
import arrow.effects.extensions.io.async.async
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bramerex.billing.Security
import java.io.IOException

/**
 * Subclasses supply the activity that hosts the billing UI, and billingListener receives the
 * purchase list after each successful purchase update.
 */
abstract class BillingService(val billingListener: BillingListener) {

    /**
     * Used only by initiatePurchaseFlow to launch the billing UI. It is separate from the activity
     * passed to startConnection, which only builds the client.
     */
    abstract val activity: Activity

    /**
     * Null until startConnection runs, and set back to null by destroyConnection when the client
     * was ready.
     */
    private var billingClient: BillingClient? = null

    /**
     * Becomes true only when setup reports OK. It is cleared on a service disconnect or by
     * destroyConnection, and startConnection itself never resets it.
     */
    private var isConnected: Boolean = false

    /**
     * Grows by one entry per verified purchase. Nothing in this class clears it or removes
     * duplicates, so a purchase delivered twice is listed twice.
     */
    private var userPurchases: List<Purchase> = emptyList()

    private val purchasesUpdatedListener = object: PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> {
                    // A null purchases list on OK skips verification, but billingListener is still
                    // notified with the existing list.
                    if (purchases != null) {
                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                    }
                    // Sends the full accumulated list, including purchases from earlier updates,
                    // not just the ones in this callback.
                    billingListener.onPurchasesUpdated(userPurchases)
                }

                // Only the OK branch notifies billingListener. Cancellation, already-owned and
                // every other code are only logged.
                BillingResponseCode.USER_CANCELED -> {
                    "onPurchasesUpdated() - user cancelled the purchase flow - skipping".logD()
                }

                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    "onPurchasesUpdated() - Purchase since item is already owned".logD()
                }

                else -> {
                    "onPurchasesUpdated() got unknown resultCode: ${billingResult.responseCode}".logD()
                }
            }
        }
    }

    interface BillingListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * Each call builds a fresh client that replaces any earlier one, with pending purchases
     * enabled and purchasesUpdatedListener wired in for purchase results.
     */
    fun startConnection(activity: Activity) {
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build()

        // The outcome arrives later. Until onBillingSetupFinished reports OK, dependent calls made
        // right after startConnection fail with "billingClient not connected".
        billingClient?.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult?) {
                if (result?.responseCode == BillingResponseCode.OK) {
                    isConnected = true
                    "Billing connected".logD()
                } else {
                    "Billing not connected (code: ${result?.responseCode})".logD()
                }
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
                "Billing disconnected".logD()
            }
        })
    }

    fun destroyConnection(): IO<Unit> = orIO(BillingException("Error destroying connection")) {
        // The connection is ended only when the client exists and reports ready. Otherwise both
        // the client and isConnected are left unchanged.
        if (billingClient != null && billingClient?.isReady == true) {
            billingClient?.endConnection()
            billingClient = null
            isConnected = false
        }
    }

    fun isConnected(): IO<Boolean> = orIO(BillingException("Error in isConnected")) {
        isConnected
    }

    /**
     * The async block receives a callback that takes an Either. Right(list) completes the IO with
     * the SKU details, and Left(BillingException) fails it.
     */
    fun querySkuDetails(@BillingClient.SkuType itemType: String, skuList: List<String>): IO<List<SkuDetails>> =
            IO.async().async { callback ->
                if (isConnected) {
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                    skuDetailsParams.setSkusList(skuList).setType(itemType)
                    // querySkuDetailsAsync returns Unit, which is non-null, so the elvis branch
                    // runs only when billingClient itself is null.
                    billingClient?.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            callback(skuDetailsList.toList().right())
                        } else {
                            callback(BillingException("Error code ${billingResult.responseCode} on querySkuDetails").left())
                        }
                    } ?: callback(BillingException("billingClient is null").left())
                } else {
                    callback(BillingException("billingClient not connected").left())
                }
            }

    /**
     * Same flow as querySkuDetails, but with a one-item SKU list, and only the first returned
     * detail is delivered.
     */
    fun querySkuDetail(@BillingClient.SkuType itemType: String, skuId: String): IO<SkuDetails> =
            IO.async().async { callback ->
                if (isConnected) {
                    val skuDetailsParams = SkuDetailsParams.newBuilder()
                    skuDetailsParams.setSkusList(listOf(skuId)).setType(itemType)
                    billingClient?.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            (skuDetailsList.toString()).logD()
                            // An OK response with an empty list fails with "skuId not found"
                            // instead of succeeding with nothing.
                            skuDetailsList.firstOrNull()?.let {
                                callback(it.right())
                            } ?: callback(BillingException("skuId not found on querySkuDetails").left())
                        } else {
                            callback(BillingException("Error code ${billingResult.responseCode} on querySkuDetails").left())
                        }
                    } ?: callback(BillingException("billingClient is null").left())
                } else {
                    callback(BillingException("billingClient not connected").left())
                }
            }

    /**
     * The body runs inside orIO with a BillingException. When not connected it throws
     * "billingClient not connected" before querying.
     */
    fun queryPurchases(itemType: String): IO<List<Purchase>> = orIO(BillingException("")) {
        if (!isConnected) { throw BillingException("billingClient not connected") }
        billingClient?.let {
            // The return goes through the orIO label so the list becomes the block's result. A
            // null result or a null purchasesList throws a BillingException.
            return@orIO it.queryPurchases(itemType)?.purchasesList?.toList() ?: throw BillingException("billingClient is null")
        } ?: throw BillingException("billingClient is null")
    }

    private fun consumePurchase(purchaseToken: String): IO<Unit> =
        IO.async().async { callback ->
            if (isConnected) {
                val consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build()
                // The purchase token that the listener gets back is ignored. Only the response
                // code decides between Right(Unit) and a Left error.
                val listener = ConsumeResponseListener { billingResult, _ ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        callback(Unit.right())
                    } else {
                        callback(BillingException("Error code ${billingResult.responseCode} on consumePurchase").left())
                    }
                }

                // consumeAsync returns Unit, so the elvis callback fires only when billingClient
                // is null, just as in the query methods.
                billingClient?.consumeAsync(consumeParams, listener) ?: callback(BillingException("billingClient is null").left())
            } else {
                callback(BillingException("billingClient not connected").left())
            }
        }


    private fun acknowledgePurchase(purchaseToken: String): IO<Unit> =
        IO.async().async { callback ->
            if (isConnected) {
                val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build()

                // Success means the response code is OK. Any other code is turned into a Left
                // carrying that code in its message.
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        callback(Unit.right())
                    } else {
                        callback(BillingException("Error code ${billingResult.responseCode} on consumePurchase").left())
                    }
                } ?: callback(BillingException("billingClient is null").left())
            } else {
                callback(BillingException("billingClient not connected").left())
            }
        }

    fun initiatePurchaseFlow(skuDetails: SkuDetails): IO<Unit> =
            if (isConnected) {
                orIO(BillingException("Error launching purchase flow")) {
                    "Launching in-app purchase flow}".logD()
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                    // Only the launch is wrapped here. The purchase outcome arrives later through
                    // purchasesUpdatedListener, not through this IO.
                    billingClient?.launchBillingFlow(activity, flowParams)
                    Unit
                }
            } else {
                "que pasa qui".logD()
                IO.raiseError(IllegalStateException("billingClient not connected"))
            }

    fun areSubscriptionsSupported(): IO<Boolean> =
        orIO(BillingException("Error launching purchase flow")) {
            val billingResult = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            // With a null client the response code is null, which does not equal OK, so the result
            // is false and no error is raised.
            if (billingResult?.responseCode == BillingResponseCode.OK) {
                true
            } else {
                false
            }
        }

    /**
     * Runs for each purchase in an OK update. A purchase only enters userPurchases if its
     * signature verifies.
     */
    private fun handlePurchase(purchase: Purchase) {
        val purchaseSignature = purchase.signature
        val purchaseData = purchase.originalJson

        val signatureValid = verifyValidSignature(purchaseData, purchaseSignature)
        // A purchase with an invalid signature is neither acknowledged nor recorded, so
        // billingListener never sees it.
        if (!signatureValid) {
            "Got a purchase: $purchase; but signature is bad. Skipping...".logD()
            return
        }

        "Got a verified purchase: $purchase".logD()

        // The acknowledgement is started with unsafeRunAsyncWithLog and this method does not wait
        // for it. The purchase is appended to userPurchases whatever the acknowledgement's
        // outcome.
        if (!purchase.isAcknowledged) {
            val purchaseToken = purchase.purchaseToken
            acknowledgePurchase(purchaseToken).unsafeRunAsyncWithLog()
        }
        userPurchases = userPurchases +  purchase
    }

    /**
     * The signed data is the purchase's original JSON, checked against its signature with
     * billingKey through Security.verifyPurchase.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(billingKey, signedData, signature)
        } catch (e: IOException) {
            "Got an exception trying to validate a purchase".logE(e)
            // Only an IOException is turned into false here. Any other exception thrown by
            // verifyPurchase is not caught by this method.
            false
        }
    }

    /**
     * billingKey is the only key passed to Security.verifyPurchase, so every purchase signature
     * check depends on it.
     */
    companion object {
        // Base64-encoded public key used to verify purchase signatures
        private const val billingKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    }
}
