/*
 * Tracks which in-app products and subscriptions the user owns, along with their store listings,
 * and exposes them to the UI as observable state. Commands go through send, which runs billing
 * queries inside IO bindings and posts the results into purchaseState and skuDetailsState.
 * updatePurchase and updatePurchaseAndDetails run those commands asynchronously and reschedule
 * themselves two seconds after a billing error. The query helpers read the latest posted purchase
 * state, so they return defaults until the first update has finished.
 */
package com.bramerex.actors.purchase

import akme.Akme
import akme.AkmeException
import akme.State
import akme.failed
import akme.logD
import akme.logException
import akme.md5
import akme.success
import akme.unsafeRunAsyncWithException
import akme.waiting

import androidx.lifecycle.ViewModel

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.bramerex.models.Commands
import com.bramerex.models.KidPurchase
import com.bramerex.models.Notifications
import com.bramerex.models.PurchaseState
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.models.toIO
import com.bramerex.services.BillingService

import java.util.Timer
import java.util.TimerTask

class PurchaseModel(val billingService: BillingService) : ViewModel() {

    companion object {
        // MD5 of a code that unlocks the matching feature without a purchase
        const val localKey = "d54ea7236a6920d4075e53b58d465ebd"
        /**
         * Compared in hasRemote against the MD5 of the supplied code, the same way localKey is
         * used in hasLocal.
         */
        const val remoteKey = "bd876845d5239fbd76bd915604bd11be"
    }

    val purchaseState: State<PurchaseState> = State()
    val skuDetailsState: State<List<SkuDetails>> = State()

    /**
     * Starts idle; updatePurchaseAndDetails moves it to waiting, then to success or failed.
     */
    val viewState: State<ViewState> = State(ViewState(ViewItemState.IdleViewState))

    fun send(command: Commands): IO<Unit> =
        when (command) {
            is Commands.UpdatePurchasesCommand -> binding {
                val purchases = !billingService.queryPurchases(BillingClient.SkuType.INAPP)

                // Both previous flags are null before the first update, so the first posted result
                // always has isChanged true (for example, null != false).
                val wasLocal = purchaseState.getValue()?.local
                val wasRemote = purchaseState.getValue()?.remote
                val hasLocal = purchases.any { it.sku == KidPurchase.LocalPurchase.sku }
                val hasRemoteForever = purchases.any { it.sku == KidPurchase.RemoteForeverPurchase.sku }
                val subsPurchases = !billingService.queryPurchases(BillingClient.SkuType.SUBS)
                // Remote access comes from either the one-time remote product or any subscription
                // whose SKU starts with this prefix.
                val hasRemote = hasRemoteForever ||
                    subsPurchases.any { it.sku.startsWith("com.bramerex.premium.remote") }

                val isChanged = wasLocal != hasLocal || wasRemote != hasRemote

                purchaseState.postValue(PurchaseState(hasLocal, hasRemote, isChanged))
            }
            is Commands.PurchasesDetailsCommand -> binding {
                val popDetailsRes = !billingService
                    .querySkuDetails(BillingClient.SkuType.INAPP, KidPurchase.allInAppsPurchases().map { it.sku })
                val subsDetailsRes = !billingService
                    .querySkuDetails(BillingClient.SkuType.SUBS, KidPurchase.allSubsPurchases().map { it.sku })

                // In-app details come first, then subscription details; if either query fails, the
                // binding stops before anything is posted.
                skuDetailsState.postValue(popDetailsRes + subsDetailsRes)
            }
            else -> command.toIO()
        }


    fun updatePurchase() {
        send(Commands.UpdatePurchasesCommand).unsafeRunAsyncWithException {
            // Only billing errors cause a retry; any other failure ends this attempt with no
            // further action.
            if (it is AkmeException.BillingException) {
                "${it.message} Trying again in 2 seconds".logD()
                try {
                    // A new non-daemon Timer fires once after 2000 ms and calls updatePurchase
                    // again, so retries continue until a query succeeds.
                    Timer("UpdatePurchases", false).schedule(
                        object : TimerTask() {
                            override fun run() {
                                try {
                                    updatePurchase()
                                } catch (e: Throwable) {
                                    Akme.logException(e)
                                }
                            }
                        }, 2000L
                    )
                } catch (e: Throwable) {
                    Akme.logException(e)
                }
            }
        }
    }

    fun updatePurchaseAndDetails() {
        binding<Unit> {
            // Waiting is set before the queries and success only after both commands finish;
            // during a billing retry the state stays at waiting.
            viewState.waiting()
            !send(Commands.UpdatePurchasesCommand)
            !send(Commands.PurchasesDetailsCommand)
            viewState.success()
        }.unsafeRunAsyncWithException {
            // Billing errors retry after two seconds; any other error becomes a failed view state
            // through notification.
            if (it is AkmeException.BillingException) {
                "${it.message} Trying again in 2 seconds".logD()
                Timer("UpdatePurchaseAndDetails", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            updatePurchaseAndDetails()
                        }
                    }, 2000L
                )
            } else notification(Notifications.DefaultFailedNotification(it)).unsafeRunSync()
        }
    }


    fun notification(notification: Notifications): IO<Unit> =
        when (notification) {
            is Notifications.DefaultFailedNotification -> IO { viewState.failed(notification.ex) }
            else -> notification.toIO()
        }

    /**
     * defaultValue reaches only the local check; the remote check here falls back to false before
     * the first update.
     */
    fun isPremium(code: String?, defaultValue: Boolean = false): Boolean =
        hasLocal(code, defaultValue) || hasRemote(code)

    fun canUseRemote(code: String?, defaultValue: Boolean = false): Boolean =
        hasRemote(code, defaultValue)

    /**
     * Elvis binds tighter than ||, so this is the posted local flag (or defaultValue if nothing is
     * posted yet) OR the code's MD5 matching localKey; a null code never matches.
     */
    fun hasLocal(code: String?, defaultValue: Boolean = false): Boolean =
        purchaseState.getValue()?.local ?: defaultValue ||
            code?.md5() == localKey

    fun hasRemote(code: String?, defaultValue: Boolean = false): Boolean =
        purchaseState.getValue()?.remote ?: defaultValue ||
            code?.md5() == remoteKey

    /**
     * True until UpdatePurchasesCommand has posted its first result.
     */
    fun loading(): Boolean =
        purchaseState.getValue() == null

    /**
     * True once PurchasesDetailsCommand has posted listings, even if the list is empty.
     */
    fun hasPurchaseData(): Boolean =
        skuDetailsState.getValue() != null
}
