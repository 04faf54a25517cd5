// Stand-in for the AppLovin SDK (ad networks can't be had): an interstitial that is never ready;
// showing it reports "no fill" to the load listener, and nothing is displayed or clicked.
package com.applovin.adview

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdService

class AppLovinInterstitialAdDialog internal constructor() {

    private var loadListener: AppLovinAdLoadListener? = null

    val isAdReadyToDisplay: Boolean
        get() = false

    // Nothing is ever displayed or clicked, so these listeners are never called.
    @Suppress("UNUSED_PARAMETER")
    fun setAdDisplayListener(listener: AppLovinAdDisplayListener) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun setAdClickListener(listener: AppLovinAdClickListener) {
    }

    fun setAdLoadListener(listener: AppLovinAdLoadListener) {
        loadListener = listener
    }

    @Suppress("UNUSED_PARAMETER")
    fun showAndRender(ad: AppLovinAd?) {
        loadListener?.failedToReceiveAd(AppLovinAdService.NO_FILL)
    }
}
