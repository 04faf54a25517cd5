package com.bramerex.ui.remote

import akme.getAndroidId
import akme.isKillingApps
import akme.isPause
import akme.setKillingApps
import akme.setRemotePremium
import akme.setWizardShowed
import android.app.Application
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.R
import com.bramerex.androidservices.KidFirebaseMessagingService
import com.bramerex.models.KidPurchase
import com.bramerex.ui.launcher.BrameRexActivity
import com.bramerex.models.DailyDatabase
import com.bramerex.models.KidDatabase
import com.bramerex.models.StatusDatabase
import com.bramerex.services.RepositoryService
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The kid's side of remote control: a parent's commands arrive as FCM data pushes, and the
 * parent's app reads what the kid's device wrote into the Realtime Database.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun parentCommandsChangeTheDeviceAndReachFirebase() {
        app.setRemotePremium(true)
        val id = app.getAndroidId()
        listOf("users", "dailies", "status").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        val service = Robolectric.buildService(KidFirebaseMessagingService::class.java).create().get()
        val minutesBefore = RepositoryService().getDailyOrCreate().unsafeRunSync().minutesAdded

        service.onMessageReceived(RemoteMessage(mapOf("id" to "refresh")))
        service.onMessageReceived(RemoteMessage(mapOf("id" to "add_time", "time" to "15")))
        service.onMessageReceived(RemoteMessage(mapOf("id" to "pause", "restingTime" to "break")))
        app.setKillingApps(true)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "full_access")))
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(read("users/$id", KidDatabase::class.java))
        assertNotNull(read("status/$id", StatusDatabase::class.java))
        assertEquals(minutesBefore + 15, RepositoryService().getDailyOrCreate().unsafeRunSync().minutesAdded)
        assertTrue(app.isPause())
        assertTrue(read("dailies/$id", DailyDatabase::class.java)!!.pause)
        assertFalse(app.isKillingApps())
        assertFalse(read("users/$id", KidDatabase::class.java)!!.killingApps)
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(actions.containsAll(listOf(
            "com.bramerex.reload_time", "com.bramerex.reload_today", "com.bramerex.reload_killing_apps"
        )))
    }

    @Test
    fun unpaidOrUnknownCommandsDoNothing() {
        val id = app.getAndroidId()
        FirebaseDatabase.getInstance().reference.child("dailies/$id").setValue(null)
        val service = Robolectric.buildService(KidFirebaseMessagingService::class.java).create().get()

        app.setRemotePremium(false)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "pause", "restingTime" to "break")))
        app.setRemotePremium(true)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "self_destruct")))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(app.isPause())
        assertNull(read("dailies/$id", DailyDatabase::class.java))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun launcherWritesTheKidsStateForRemotePremium() {
        app.setWizardShowed()
        val id = app.getAndroidId()
        listOf("users", "dailies", "status").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        payRemote(true)
        try {
            val controller = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        } finally {
            payRemote(false)
        }

        // The kid is written at start, before the purchases are known; a resume writes daily and status.
        assertNotNull(read("dailies/$id", DailyDatabase::class.java))
        assertEquals(app.getString(R.string.app_name), read("status/$id", StatusDatabase::class.java)!!.lastAppOpened)
    }

    /**
     * The billing stand-in owns the remote-forever purchase (paid) or nothing (unpaid).
     */
    private fun payRemote(paid: Boolean) {
        val purchase = Purchase::class.java.declaredConstructors.single().apply { isAccessible = true }
            .newInstance(KidPurchase.RemoteForeverPurchase.sku, "token", true, "{}", "") as Purchase
        BillingClient::class.java.getDeclaredField("owned").apply { isAccessible = true }
            .set(null, if (paid) mapOf(BillingClient.SkuType.INAPP to listOf(purchase)) else emptyMap<String, List<Purchase>>())
    }

    private fun <T> read(path: String, type: Class<T>): T? {
        var value: T? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                value = dataSnapshot.getValue(type)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }
}
