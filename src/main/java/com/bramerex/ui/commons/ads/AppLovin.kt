package com.bramerex.ui.commons.ads

import akme.logD

import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener

private const val adTag = "LAUNCHERKIDS_ADS"

/**
 * Callbacks default to no-ops, so callers pass only the ones they need.
 */
fun AppLovinInterstitialAdDialog.setListeners(
        name: String,
        onClosed: (isOpen: Boolean) -> Unit = {},
        onClicked: () -> Unit = {},
        onFailed: () -> Unit = {},
        onOpened: () -> Unit = {}
) {
    logD("opening AppLovin", adTag)
    setAdDisplayListener(object : AppLovinAdDisplayListener {
        override fun adHidden(ad: AppLovinAd?) {
            // onClosed always receives false here, since the ad is no longer on screen.
            onClosed(false)
            logD("$name AppLovin ad closed", adTag)
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onOpened()
            logD("$name AppLovin ad displayed", adTag)
        }
    })
    setAdClickListener(object : AppLovinAdClickListener {
        override fun adClicked(ad: AppLovinAd?) {
            logD("$name AppLovin ad clicked", adTag)
            onClicked()
        }
    })
    setAdLoadListener(object : AppLovinAdLoadListener {
        override fun adReceived(ad: AppLovinAd?) {
            logD("$name AppLovin ad received", adTag)
        }

        // A load failure reaches only onFailed, never onClosed, so callers that clean up on both
        // paths must pass both.
        override fun failedToReceiveAd(errorCode: Int) {
            logD("$name AppLovin ad filed", adTag)
            onFailed()
        }
    })
}
