// Stand-in for the AppLovin SDK (ad networks can't be had): every load ends at once with "no fill".
package com.applovin.sdk

class AppLovinAdService internal constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun loadNextAd(adSize: AppLovinAdSize, listener: AppLovinAdLoadListener) {
        listener.failedToReceiveAd(NO_FILL)
    }

    internal companion object {
        const val NO_FILL = 204
    }
}
