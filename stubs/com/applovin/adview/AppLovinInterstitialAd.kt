// Stand-in for the AppLovin SDK (ad networks can't be had): makes interstitial dialogs that never
// show an ad.
package com.applovin.adview

import android.content.Context
import com.applovin.sdk.AppLovinSdk

object AppLovinInterstitialAd {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(sdk: AppLovinSdk, context: Context): AppLovinInterstitialAdDialog = AppLovinInterstitialAdDialog()
}
