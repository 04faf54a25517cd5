package com.bramerex

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bramerex.models.KidPurchase

/** View, PIN and billing helpers that the screen tests share. */

fun all(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

inline fun <reified V : View> find(view: View): V = all(view).filterIsInstance<V>().first()

fun texts(view: View): List<String> = all(view).filterIsInstance<TextView>().map { it.text.toString() }

fun row(recycler: RecyclerView, text: String): View =
    (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { texts(it).contains(text) }

inline fun <reified D : DialogFragment> dialog(activity: FragmentActivity): D =
    activity.supportFragmentManager.fragments.let { all ->
        all.filterIsInstance<D>().lastOrNull() ?: error("no ${D::class.java.simpleName} in $all") }

/** Presses each digit of [code] on the PIN keys found in [pin], then OK. */
fun enterPin(pin: View, code: String = "0000") =
    (code.map { it.toString() } + "OK").forEach { key -> all(pin).filterIsInstance<Button>().first { it.text == key }.performClick() }

/** The billing stand-in owns the remote-forever purchase (paid) or nothing (unpaid). */
fun payRemote(paid: Boolean) {
    val purchase = Purchase::class.java.declaredConstructors.single().apply { isAccessible = true }
        .newInstance(KidPurchase.RemoteForeverPurchase.sku, "token", true, "{}", "") as Purchase
    BillingClient::class.java.getDeclaredField("owned").apply { isAccessible = true }
        .set(null, if (paid) mapOf(BillingClient.SkuType.INAPP to listOf(purchase)) else emptyMap<String, List<Purchase>>())
}
