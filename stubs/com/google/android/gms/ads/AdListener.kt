// Stand-in for Google Mobile Ads (ad networks can't be had): the ad callbacks, all doing nothing
// by default. No ad is ever loaded, so nothing calls them.
package com.google.android.gms.ads

abstract class AdListener {

    open fun onAdFailedToLoad(errorCode: Int) {
    }

    open fun onAdLoaded() {
    }

    open fun onAdClosed() {
    }

    open fun onAdOpened() {
    }

    open fun onAdImpression() {
    }

    open fun onAdLeftApplication() {
    }

    open fun onAdClicked() {
    }
}
