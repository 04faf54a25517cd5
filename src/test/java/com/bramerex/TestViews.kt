/*
 * Helpers shared by Robolectric screen tests. A pre-order walk over a view tree underlies the
 * finders, and there are lookups for dialogs and recycler rows. Other helpers click PIN keys,
 * popup menu items and launcher tiles, advancing the main looper where the clicks need it.
 * payRemote writes a static BillingClient field by reflection, and read queries FirebaseDatabase
 * once.
 */
package com.bramerex

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.models.KidPurchase
import com.bramerex.ui.launcher.adapters.LauncherItemViewHolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** View, PIN, billing and database helpers that the screen tests share. */

fun all(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

/**
 * Returns the first match in pre-order (the view itself, then its children depth-first) and throws
 * NoSuchElementException when nothing matches.
 */
inline fun <reified V : View> find(view: View): V = all(view).filterIsInstance<V>().first()

fun texts(view: View): List<String> = all(view).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Only children the RecyclerView has laid out are searched, so a row that isn't attached is not
 * found.
 */
fun row(recycler: RecyclerView, text: String): View =
    (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { texts(it).contains(text) }

/**
 * The last matching fragment in the manager's list is returned, so when two dialogs of one type
 * are present the later one is used.
 */
inline fun <reified D : DialogFragment> dialog(activity: FragmentActivity): D =
    activity.supportFragmentManager.fragments.let { all ->
        all.filterIsInstance<D>().lastOrNull() ?: error("no ${D::class.java.simpleName} in $all") }

/** Presses each digit of [code] on the PIN keys found in [pin], then OK. */
fun enterPin(pin: View, code: String = "0000") =
    (code.map { it.toString() } + "OK").forEach { key -> all(pin).filterIsInstance<Button>().first { it.text == key }.performClick() }

/** The billing stand-in owns the remote-forever purchase (paid) or nothing (unpaid). */
fun payRemote(paid: Boolean) {
    // single() fails unless Purchase declares exactly one constructor, which is opened with
    // isAccessible before newInstance.
    val purchase = Purchase::class.java.declaredConstructors.single().apply { isAccessible = true }
        .newInstance(KidPurchase.RemoteForeverPurchase.sku, "token", true, "{}", "") as Purchase
    // owned is a static field, so set takes null as the instance. Unpaid replaces it with an empty
    // map.
    BillingClient::class.java.getDeclaredField("owned").apply { isAccessible = true }
        .set(null, if (paid) mapOf(BillingClient.SkuType.INAPP to listOf(purchase)) else emptyMap<String, List<Purchase>>())
}

private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Clicks an entry of the options menu (a PopupMenu) just shown. */
fun clickMenu(itemId: Int) {
    // Two seconds of looper time let the popup appear before it is read, and afterwards let the
    // click's effects run.
    idleFor(2)
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    val list = all(popup.contentView).filterIsInstance<ListView>().first()
    // Looks up the adapter position whose MenuItem carries itemId. first() throws if no item has
    // that id.
    list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }, 0)
    idleFor(2)
}

/** Binds the launcher tile at [position] of [recycler] and taps its icon. */
fun clickItem(recycler: RecyclerView, position: Int): LauncherItemViewHolder {
    assertTrue(position >= 0)
    @Suppress("UNCHECKED_CAST")
    val adapter = recycler.adapter as RecyclerView.Adapter<LauncherItemViewHolder>
    // The holder is created and bound outside the RecyclerView's own layout, so the tile doesn't
    // have to be on screen.
    val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    holder.icon.performClick()
    // Five seconds of looper time let whatever the tap started run before the holder is returned.
    idleFor(5)
    return holder
}

/** The value stored at [path] in the Realtime Database stand-in, read once. */
fun <T> read(path: String, type: Class<T>): T? {
    var value: T? = null
    // read returns as soon as the listener is added, so it only sees a value that onDataChange set
    // during addListenerForSingleValueEvent itself; otherwise it returns null.
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            value = dataSnapshot.getValue(type)
        }

        // A cancelled read leaves value null.
        override fun onCancelled(databaseError: DatabaseError) {}
    })
    return value
}
