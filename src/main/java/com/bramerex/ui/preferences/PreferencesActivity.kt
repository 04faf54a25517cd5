/*
 * Hosts a bottom-navigation screen that swaps one fragment at a time into a single container, and
 * passes each new fragment the premium flag that the purchase model reports. Purchase updates from
 * the billing listener, and every onResume, both ask the model to refresh the purchase. The
 * purchaseState observer then retries the first fragment load until the model stops loading. The
 * firstFragmentLoaded flag is set once that first load happens, or straight away when the activity
 * is recreated, so later state changes never replace the fragment the user is on.
 */
package com.bramerex.ui.preferences

import akme.getPremCode
import akme.gone
import akme.initializeAds
import akme.sendIgnoreKillingAppsBroadcast

import android.app.Activity
import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.bramerex.R
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.services.BillingService

class PreferencesActivity : AppCompatActivity() {

  private var firstFragmentLoaded = false

  /**
   * The listener reaches purchaseModel through its lazy delegate, so the model is built on first
   * use rather than while this field is being initialised.
   */
  private val billingService = object: BillingService(object: BillingService.BillingListener {
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
      purchaseModel.updatePurchase()
    }
  }) {
    override val activity: Activity = this@PreferencesActivity
  }

  /**
   * The factory injects billingService. ViewModelProviders returns the same PurchaseModel for this
   * activity across configuration changes.
   */
  private val purchaseModel: PurchaseModel by lazy {
    ViewModelProviders
        .of(this, PurchaseModelFactory(billingService))
        .get(PurchaseModel::class.java)
  }

  /**
   * Each tab sets its title and replaces the container with a fragment built from the current
   * premium state. Returning true marks the item as selected, and unknown ids return false.
   */
  private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
    when (item.itemId) {
      R.id.navigation_apps -> {
        setTitle(R.string.apps)
        loadFragment(ParentalAppsFragment.newInstance(isPremium()))
        true
      }
      R.id.navigation_control -> {
        setTitle(R.string.parental_control)
        loadFragment(ParentalControlFragment.newInstance(isPremium()))
        true
      }
      R.id.navigation_monthly -> {
        loadMonth()
        true
      }
      R.id.navigation_summary -> {
        loadSummary()
        true
      }
      R.id.navigation_customize -> {
        setTitle(R.string.title_customize)
        loadFragment(CustomizeFragment.newInstance(isPremium()))
        true
      }
      else -> false
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.preferences_activity)
    sendIgnoreKillingAppsBroadcast()
    initializeAds()
    billingService.startConnection(this)
    val navigation = findViewById<BottomNavigationView>(R.id.navigation)
    navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
    // On recreation the fragment manager restores the shown fragment itself, so the initial load
    // and progress bar are skipped.
    firstFragmentLoaded = savedInstanceState != null
    if (firstFragmentLoaded) {
      findViewById<ProgressBar>(R.id.progress_bar).gone()
    }
    // Until the first fragment is loaded, each purchase state change retries the initial load.
    // Once firstFragmentLoaded is true, this does nothing.
    purchaseModel.purchaseState.observe(this, Observer {
      if (firstFragmentLoaded.not()) {
        loadFirstFragment()
      }
    })
    // Covers the case where the model is already not loading, so no state change may arrive to
    // trigger the observer.
    if (firstFragmentLoaded.not()) {
      loadFirstFragment()
    }
  }

  override fun onResume() {
    super.onResume()
    purchaseModel.updatePurchase()
  }

  private fun loadMonth() {
    setTitle(R.string.title_monthly)
    loadFragment(SummaryMonthFragment.newInstance(isPremium()))
  }

  private fun loadSummary() {
    setTitle(R.string.title_summary)
    loadFragment(SummaryFragment.newInstance(isPremium()))
  }

  /**
   * Replaces the container without adding to the back stack, so Back does not step through earlier
   * tabs.
   */
  private fun loadFragment(fragment: Fragment) {
    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(R.id.container_fragment, fragment)
    transaction.commit()
  }

  private fun loadFirstFragment() {
    // While the model is still loading this does nothing, and the purchaseState observer calls it
    // again later.
    if (purchaseModel.loading().not()) {
      firstFragmentLoaded = true
      findViewById<ProgressBar>(R.id.progress_bar).gone()
      setTitle(R.string.apps)
      loadFragment(ParentalAppsFragment.newInstance(isPremium()))
    }
  }

  /**
   * Read when each fragment is created; a fragment keeps the value it was given as an argument.
   */
  private fun isPremium(): Boolean = purchaseModel.isPremium(getPremCode())

  override fun onDestroy() {
    super.onDestroy()
  }

  companion object {
    /**
     * Bundle key under which newInstance methods store the premium flag.
     */
    const val premiumKey = "isPremium"
  }
}
