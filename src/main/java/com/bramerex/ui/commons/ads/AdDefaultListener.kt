/*
 * Logs each ad lifecycle event received from the Google Mobile Ads listener. When the ad closes,
 * it tells the onClosed callback whether the user clicked the ad or left the app for it.
 */
package com.bramerex.ui.commons.ads

import akme.logD
import com.google.android.gms.ads.AdListener

class AdDefaultListener(
    val onClosed: (insterstitial: Boolean) -> Unit = {}) : AdListener() {

    // Set by either a click or a leave-app event and never reset, so a listener reused for several
    // ads keeps reporting true after the first click.
    private var adWasClicked = false

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        "Error loading Interstitial Ad : $errorCode".logD()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        "Interstitial Ad loaded".logD()
    }

    override fun onAdClosed() {
        super.onAdClosed()
        onClosed(adWasClicked)
        "Interstitial Ad closed".logD()
    }

    override fun onAdOpened() {
        super.onAdOpened()
        "Interstitial Ad opened".logD()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        "Interstitial Ad impression".logD()
    }

    override fun onAdLeftApplication() {
        super.onAdLeftApplication()
        adWasClicked = true
        "Interstitial Ad left app".logD()
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adWasClicked = true
        "Interstitial Ad clicked".logD()
    }
}
