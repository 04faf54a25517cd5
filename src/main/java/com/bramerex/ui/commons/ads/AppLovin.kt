/*
 * Wires an AppLovin interstitial dialog's display, click and load listeners to plain Kotlin
 * callbacks, logging each event under the caller-given name so several managers can share one log
 * tag.
 */
package com.bramerex.ui.commons.ads

import akme.logD

import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener

private const val adTag = "LAUNCHERKIDS_ADS"

/**
 * Every callback defaults to a no-op, so callers pass only the events they need;
 * InterstitialAdManager, for instance, supplies just onOpened.
 */
fun AppLovinInterstitialAdDialog.setListeners(
        name: String,
        onClosed: (isOpen: Boolean) -> Unit = {},
        onClicked: () -> Unit = {},
        onFailed: () -> Unit = {},
        onOpened: () -> Unit = {}
) {
    "opening AppLovin".logD(adTag)
    setAdDisplayListener(object : AppLovinAdDisplayListener {
        override fun adHidden(ad: AppLovinAd?) {
            // Hiding always passes false to onClosed, whatever the caller does with it.
            onClosed(false)
            "$name AppLovin ad closed".logD(adTag)
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onOpened()
            "$name AppLovin ad displayed".logD(adTag)
        }
    })
    setAdClickListener(object : AppLovinAdClickListener {
        override fun adClicked(ad: AppLovinAd?) {
            "$name AppLovin ad clicked".logD(adTag)
            onClicked()
        }
    })
    setAdLoadListener(object : AppLovinAdLoadListener {
        override fun adReceived(ad: AppLovinAd) {
            "$name AppLovin ad received".logD(adTag)
        }

        override fun failedToReceiveAd(errorCode: Int) {
            "$name AppLovin ad filed".logD(adTag)
            // A load failure reaches the caller only through onFailed, while a received ad is only
            // logged.
            onFailed()
        }
    })
}
