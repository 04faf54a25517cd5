/*
 * Tests PurchaseActivity against a BillingClient whose owned purchases each test sets by writing
 * the class's static owned field through reflection. Every test builds the screen with start(),
 * which idles the main looper so billing callbacks and view updates have landed before any
 * assertion. Purchase state is read back through the PurchaseModel from ViewModelProviders, which
 * returns the instance the activity already made rather than a new one. The @After hook calls
 * own() with no pairs, so a purchase owned by one test never carries into the next.
 */
package com.bramerex.ui.purchase

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.R
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.models.KidPurchase
import com.bramerex.models.Notifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The purchase screen against the billing stand-in, unpaid unless a test owns a purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun unpaid() = own()

    @Test
    fun offersShowPricesAndACancelledFlowStaysUnpaid() {
        val activity = start()
        // With no purchase, both offer rows are expected to show the price format string filled
        // with "-".
        val price = activity.getString(R.string.single_purchase_and_price, "-")
        assertEquals(price, text(activity, R.id.purchase_local_price))
        assertEquals(price, text(activity, R.id.purchase_remote_price))

        // The log is cleared first so the check below matches only what this click wrote.
        ShadowLog.clear()
        activity.findViewById<View>(R.id.purchase_in_app).performClick()
        idle()
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Launching in-app purchase flow") })
        // After the flow the billing client still reports nothing owned, so both buttons keep
        // reading Buy and the model is not premium.
        assertEquals(listOf("Buy", "Buy"), buttons(activity))
        assertEquals(false, model(activity).isPremium(null))

        activity.findViewById<View>(R.id.go_to_app).performClick()
        idle()
        // shadowOf records started intents instead of launching them; the go-to-app button must
        // start one whose data is the store page for the com.bramerex.remote package.
        assertEquals("https://play.google.com/store/apps/details?id=com.bramerex.remote", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun purchasesDecidePremiumAndRemote() {
        // Each case is (sku type, sku, expected texts of the in-app and subscription buttons); for
        // example the monthly subscription gives Buy then Purchased, while the local purchase
        // gives Purchased then Buy.
        val cases = listOf(
            Triple(BillingClient.SkuType.INAPP, KidPurchase.LocalPurchase.sku, listOf("Purchased", "Buy")),
            Triple(BillingClient.SkuType.INAPP, KidPurchase.RemoteForeverPurchase.sku, listOf("Buy", "Purchased")),
            Triple(BillingClient.SkuType.SUBS, KidPurchase.RemoteMonthlyPurchase.sku, listOf("Buy", "Purchased"))
        )
        for ((type, sku, shown) in cases) {
            own(type to sku)
            val activity = start()
            // The sku is passed as the assertion message, so a failure names the case it came
            // from.
            assertEquals(sku, shown, buttons(activity))
            val model = model(activity)
            assertTrue(sku, model.isPremium(null))
            // Every case is premium, but only skus other than LocalPurchase allow remote use:
            // false for the local one, true for the other two.
            assertEquals(sku, sku != KidPurchase.LocalPurchase.sku, model.canUseRemote(null))
        }
    }

    @Test
    fun failedLoadShowsTheErrorAndRetries() {
        val activity = start()
        // Pushing a failed notification straight into the model, run synchronously, reproduces a
        // load error without the billing client failing.
        model(activity).notification(Notifications.DefaultFailedNotification(Exception("boom"))).unsafeRunSync()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.purchase_message).visibility)
        assertEquals(activity.getString(R.string.message_error_unknown), text(activity, R.id.message_text))

        // The retry button must hide the message panel and bring the content back.
        activity.findViewById<View>(R.id.message_button).performClick()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.purchase_message).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.purchase_content).visibility)
    }

    private fun start(): PurchaseActivity =
        Robolectric.buildActivity(PurchaseActivity::class.java).setup().get().also { idle() }

    /** The screen's own model, already made by the activity's factory. */
    private fun model(activity: PurchaseActivity): PurchaseModel =
        ViewModelProviders.of(activity)[PurchaseModel::class.java]

    /**
     * Texts of the in-app and subscription buttons, in the order the cases above list them.
     */
    private fun buttons(activity: PurchaseActivity) =
        listOf(R.id.purchase_in_app, R.id.purchase_subs).map { text(activity, it) }

    private fun text(activity: PurchaseActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The billing stand-in owns the given (sku type, sku) purchases; none makes it unpaid. */
    private fun own(vararg owned: Pair<String, String>) {
        // single() throws unless Purchase declares exactly one constructor; it is made accessible
        // so purchases can be built directly.
        val make = Purchase::class.java.declaredConstructors.single().apply { isAccessible = true }
        // Builds a map from sku type to its purchases; every purchase gets the same token and JSON
        // values, only the sku differs.
        val purchases = owned.groupBy({ it.first }, { make.newInstance(it.second, "token", true, "{}", "") as Purchase })
        // Passing null as the target writes a static field; with no pairs the stored map is empty.
        BillingClient::class.java.getDeclaredField("owned").apply { isAccessible = true }.set(null, purchases)
    }
}
