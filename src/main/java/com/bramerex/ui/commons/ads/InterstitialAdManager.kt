/*
 * Counts calls and shows an AppLovin interstitial only after a set number of them. Skipped calls
 * raise triesToOpenAd, and the first skipped call of each round builds the dialog and preloads an
 * ad. Once the count reaches triesToShowAd, the dialog is shown with the preloaded ad.
 * Implementers hold the counter and ad state, and the counter resets only when the ad is actually
 * displayed, so every later call retries the show until then.
 */
package com.bramerex.ui.commons.ads

import android.content.Context

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk

interface InterstitialAdManager {
    val triesToShowAd: Int

    var triesToOpenAd: Int

    var loadedAppLovinAd: AppLovinAd?

    var interstitialAppLovinAd: AppLovinInterstitialAdDialog?

    fun createInterstitial(context: Context) {
        destroyAd()

        interstitialAppLovinAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)

        AppLovinSdk.getInstance(context).adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                loadedAppLovinAd = ad
            }

            override fun failedToReceiveAd(errorCode: Int) {

            }
        })
    }


    fun destroyAd() {

    }

    /**
     * Example with triesToShowAd = 3: calls 1 to 3 move the count from 0 to 3, and call 1 also
     * preloads. Call 4 shows the ad.
     */
    fun adWillLaunchedNextTime() = triesToOpenAd >= triesToShowAd

    fun launchInterstitialAdIfNeeded(context: Context) {
        if (adWillLaunchedNextTime()) {
            interstitialAppLovinAd?.let {
                it.setListeners(
                        name = name,
                        onOpened = {
                            triesToOpenAd = 0
                        }
                )
                it.showAndRender(loadedAppLovinAd)
            }
        } else {
            // the ad is preloaded on the first try of a new round
            if (triesToOpenAd == 0) createInterstitial(context)
            triesToOpenAd++
        }
    }

    companion object {
        private const val name = "adult"
    }

}
