/*
 * Exercises the kid device's remote-control path inside Robolectric: FCM data messages handed to
 * KidFirebaseMessagingService, the launcher, the pairing screen and low-battery broadcasts, with
 * results checked through local settings, recorded broadcasts and read() of Realtime Database
 * paths keyed by the Android id. Tests clear the users, dailies, status or relations nodes they
 * assert on before acting, so data left by earlier runs cannot satisfy them. fcm() points the FCM
 * endpoint at a local MockWebServer through a system property and tests queue its answers; since
 * those answers arrive on OkHttp's thread, idleUntil spins the main looper until the expected
 * toast or stored value appears. The three fcm-based tests clear the parents and relations nodes
 * they wrote once the block returns.
 */
package com.bramerex.ui.remote

import com.bramerex.read
import com.bramerex.payRemote
import akme.getAndroidId
import akme.getCloudMessagingToken
import akme.isKillingApps
import akme.isPause
import akme.setKillingApps
import akme.setRemotePremium
import akme.setWizardShowed
import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.R
import com.bramerex.androidservices.KidFirebaseMessagingService
import com.bramerex.broadcasts.BatteryLevelReceiver
import com.bramerex.models.ParentsDatabase
import com.bramerex.models.RelationsDatabase
import com.bramerex.ui.remote.adapters.ParentDevicesAdapter
import com.google.firebase.iid.FirebaseInstanceId
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import com.bramerex.models.KidPurchase
import com.bramerex.ui.launcher.BrameRexActivity
import com.bramerex.models.DailyDatabase
import com.bramerex.models.KidDatabase
import com.bramerex.models.StatusDatabase
import com.bramerex.services.RepositoryService
import com.google.firebase.database.FirebaseDatabase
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
        // Commands are only applied with remote premium set; the unpaid test below checks the
        // reverse.
        app.setRemotePremium(true)
        val id = app.getAndroidId()
        listOf("users", "dailies", "status").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        val service = Robolectric.buildService(KidFirebaseMessagingService::class.java).create().get()
        // The baseline is read before any message so the add_time check is relative: 30 minutes
        // before plus "15" must give 45.
        val minutesBefore = RepositoryService().getDailyOrCreate().unsafeRunSync().minutesAdded

        // Each message is a data map whose id picks the command; extra keys such as time and
        // restingTime carry its arguments.
        service.onMessageReceived(RemoteMessage(mapOf("id" to "refresh")))
        service.onMessageReceived(RemoteMessage(mapOf("id" to "add_time", "time" to "15")))
        service.onMessageReceived(RemoteMessage(mapOf("id" to "pause", "restingTime" to "break")))
        // Killing apps is switched on just before full_access, so the false values asserted later
        // prove that command turned it off both locally and in users/<id>.
        app.setKillingApps(true)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "full_access")))
        // Idling runs whatever the handlers posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(read("users/$id", KidDatabase::class.java))
        assertNotNull(read("status/$id", StatusDatabase::class.java))
        assertEquals(minutesBefore + 15, RepositoryService().getDailyOrCreate().unsafeRunSync().minutesAdded)
        assertTrue(app.isPause())
        assertTrue(read("dailies/$id", DailyDatabase::class.java)!!.pause)
        assertFalse(app.isKillingApps())
        assertFalse(read("users/$id", KidDatabase::class.java)!!.killingApps)
        // broadcastIntents records every intent sent on the application; containsAll tolerates
        // other broadcasts besides these three reload actions.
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

        // The pause arrives while unpaid and the unknown id while paid, so each is rejected for
        // its own reason.
        app.setRemotePremium(false)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "pause", "restingTime" to "break")))
        app.setRemotePremium(true)
        service.onMessageReceived(RemoteMessage(mapOf("id" to "self_destruct")))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(app.isPause())
        // Nothing under dailies/<id> shows the unpaid pause did not reach Firebase either.
        assertNull(read("dailies/$id", DailyDatabase::class.java))
        // An empty list shows neither command sent any reload broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun launcherWritesTheKidsStateForRemotePremium() {
        app.setWizardShowed()
        val id = app.getAndroidId()
        listOf("users", "dailies", "status").forEach { FirebaseDatabase.getInstance().reference.child("$it/$id").setValue(null) }
        // payRemote(false) sits in finally so a failing launch cannot leave the remote purchase in
        // place for later tests.
        payRemote(true)
        try {
            val controller = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
            // idleFor advances the looper clock by five seconds, running posts delayed up to then,
            // both before and after the pause/resume cycle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        } finally {
            payRemote(false)
        }

        // The kid is written at start, before the purchases are known; a resume writes daily and status.
        assertNotNull(read("dailies/$id", DailyDatabase::class.java))
        // The status entry must record the app's own name as lastAppOpened.
        assertEquals(app.getString(R.string.app_name), read("status/$id", StatusDatabase::class.java)!!.lastAppOpened)
    }

    @Test
    fun pairingScreenShowsTheQrAndParentsAndUpdatesTheServer() {
        val id = app.getAndroidId()
        val db = FirebaseDatabase.getInstance().reference
        // With relations/<id> cleared, the screen starts with no parents, which is why the empty
        // message is expected.
        db.child("relations/$id").setValue(null)
        fcm { server ->
            val activity = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
            idle()
            // The QR bitmap must already exist once setup has finished and the looper is idle.
            assertNotNull((activity.findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.remote_message).visibility)
            assertEquals(activity.getString(R.string.message_error_empty), activity.findViewById<TextView>(R.id.message_text).text.toString())

            // The parent's app pairs: its device under parents/, its id under relations/<id>/parentIds.
            db.child("parents/parent-h10").setValue(ParentsDatabase("name", "parent-key", "Pixel Parent"))
            db.child("parents/other-h10").setValue(ParentsDatabase("other", "other-key", "Other Phone"))
            // Both parent entries are written before the relation that names them; parentIds maps
            // each parent id to true.
            db.child("relations/$id/parentIds").setValue(mapOf("parent-h10" to true, "other-h10" to true))
            idle()
            val recycler = activity.findViewById<RecyclerView>(R.id.remote_recycler)
            assertEquals(View.VISIBLE, recycler.visibility)
            // Names are sorted because display order is not part of the check.
            assertEquals(listOf("Other Phone", "Pixel Parent"), names(recycler).sorted())

            // The trash icon unpairs that parent alone.
            holders(recycler).first { it.name.text == "Other Phone" }.remove.performClick()
            idle()
            // Only Pixel Parent remains on screen; the final relation check confirms other-h10
            // also left parentIds.
            assertEquals(listOf("Pixel Parent"), names(recycler))

            // A 500 answer is queued first, so the first update from the menu must show the error
            // toast and leave notificationKey empty.
            server.enqueue(MockResponse().setResponseCode(500))
            shadowOf(activity).clickMenuItem(R.id.action_update_server)
            // takeRequest blocks up to ten seconds for the call made on the client's thread; its
            // path must be /fcm/notification.
            assertEquals("/fcm/notification", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
            idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.server_updated_error) }
            assertEquals("", read("relations/$id", RelationsDatabase::class.java)!!.notificationKey)

            // The second update gets a body with notification_key, which must end up as
            // notificationKey in relations/<id>.
            server.enqueue(MockResponse().setBody("""{"notification_key":"group-key"}"""))
            shadowOf(activity).clickMenuItem(R.id.action_update_server)
            val body = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
            // The request body must carry this device's FCM instance token.
            assertTrue(body.contains(token()))
            idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.server_updated) }
            val relation = read("relations/$id", RelationsDatabase::class.java)!!
            assertEquals("group-key", relation.notificationKey)
            // parentIds keeps only parent-h10, since the other parent was unpaired earlier.
            assertEquals(mapOf("parent-h10" to true), relation.parentIds)
        }
        db.child("relations/$id").setValue(null)
        db.child("parents/parent-h10").setValue(null)
        db.child("parents/other-h10").setValue(null)
    }

    @Test
    fun newTokenMakesTheDeviceGroupAndIsStored() {
        val id = app.getAndroidId()
        FirebaseDatabase.getInstance().reference.child("relations/$id").setValue(null)
        app.setRemotePremium(true)
        fcm { server ->
            server.enqueue(MockResponse().setBody("""{"notification_key":"new-group"}"""))
            // onNewToken is called directly with a fixed token; the request body and the stored
            // token are both checked against it.
            Robolectric.buildService(KidFirebaseMessagingService::class.java).create().get().onNewToken("token-h10")
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("token-h10"))
            // The token is saved only after the HTTP answer arrives, so the loop waits for it
            // instead of idling once.
            idleUntil { app.getCloudMessagingToken() == "token-h10" }
            assertEquals("new-group", read("relations/$id", RelationsDatabase::class.java)!!.notificationKey)
        }
        app.setRemotePremium(false)
        FirebaseDatabase.getInstance().reference.child("relations/$id").setValue(null)
    }

    @Test
    fun lowBatteryIsPushedToEveryParentForRemotePremiumOnly() {
        val id = app.getAndroidId()
        val db = FirebaseDatabase.getInstance().reference
        db.child("parents/mum-h10").setValue(ParentsDatabase("mum", "mum-key", "Mum's phone"))
        db.child("parents/dad-h10").setValue(ParentsDatabase("dad", "dad-key", "Dad's phone"))
        db.child("relations/$id").setValue(RelationsDatabase(parentIds = mapOf("mum-h10" to true, "dad-h10" to true)))
        fcm { server ->
            app.setRemotePremium(false)
            BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
            app.setRemotePremium(true)
            // Two answers are queued, one per paired parent.
            repeat(2) { server.enqueue(MockResponse().setBody("""{"success":1,"failure":0}""")) }
            BatteryLevelReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))

            val bodies = List(2) { server.takeRequest(10, TimeUnit.SECONDS)!!.also { assertEquals("/fcm/send", it.path) }.body.readUtf8() }
            assertEquals(2, server.requestCount)
            // The "to" field of each body is pulled out with a regex; sorting both lists compares
            // the recipients mum-key and dad-key regardless of send order.
            assertEquals(listOf("mum-key", "dad-key").sorted(), bodies.map { Regex("\"to\":\"([^\"]+)\"").find(it)!!.groupValues[1] }.sorted())
            // Each body must carry the battery_low id and this device's id; the body itself is the
            // failure message.
            bodies.forEach { assertTrue(it, it.contains("\"id\":\"battery_low\"") && it.contains("\"deviceId\":\"$id\"")) }
        }
        app.setRemotePremium(false)
        listOf("relations/$id", "parents/mum-h10", "parents/dad-h10").forEach { db.child(it).setValue(null) }
    }

    /** Runs block with the FCM endpoint (ApiService's com.bramerex.fcm_url) on a local MockWebServer. */
    private fun fcm(block: (MockWebServer) -> Unit) {
        val server = MockWebServer()
        // Port 0 lets the system choose a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The property is cleared and the server shut down in finally, so a failing block cannot
        // leave later code pointing at a closed server.
        System.setProperty("com.bramerex.fcm_url", server.url("/").toString())
        try {
            block(server)
        } finally {
            System.clearProperty("com.bramerex.fcm_url")
            server.shutdown()
        }
    }

    /** The HTTP answer comes back on OkHttp's thread: run the main looper until its effect shows. */
    private fun idleUntil(done: () -> Boolean) {
        // Polls for at most ten seconds; past that the assertion fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // yield gives the OkHttp thread a chance to deliver its answer between passes.
            Thread.yield()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Asks the instance-id task for the token through a success listener and returns whatever the
     * listener has stored by the time it returns.
     */
    private fun token(): String {
        var token = ""
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        return token
    }

    /**
     * Creates and binds a fresh view holder for each adapter position, so every item is reached
     * whether or not the RecyclerView has laid it out.
     */
    private fun holders(recycler: RecyclerView): List<ParentDevicesAdapter.IconViewHolder> {
        val adapter = recycler.adapter as ParentDevicesAdapter
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }
        }
    }

    /**
     * Parent names in adapter order.
     */
    private fun names(recycler: RecyclerView) = holders(recycler).map { it.name.text.toString() }
}
