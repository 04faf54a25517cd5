package com.bramerex.ui.commons.ads

import akme.logD
import com.google.android.gms.ads.AdListener

/**
 * onClosed is called on every close with true if a click or leaving the app was reported before
 * it, false otherwise.
 */
class AdDefaultListener(
    val onClosed: (insterstitial: Boolean) -> Unit = {}) : AdListener() {

    // Set by onAdClicked or onAdLeftApplication and never cleared, so a reused listener reports
    // true for every later close.
    private var adWasClicked = false

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        logD("Error loading Interstitial Ad : $errorCode")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        logD("Interstitial Ad loaded")
    }

    override fun onAdClosed() {
        super.onAdClosed()
        onClosed(adWasClicked)
        logD("Interstitial Ad closed")
    }

    override fun onAdOpened() {
        super.onAdOpened()
        logD("Interstitial Ad opened")
    }

    override fun onAdImpression() {
        super.onAdImpression()
        logD("Interstitial Ad impression")
    }

    override fun onAdLeftApplication() {
        super.onAdLeftApplication()
        adWasClicked = true
        logD("Interstitial Ad left app")
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adWasClicked = true
        logD("Interstitial Ad clicked")
    }
}
