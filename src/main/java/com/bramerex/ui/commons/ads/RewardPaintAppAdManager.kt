/*
 * Shows a reward interstitial only when its AppLovin dialog reports an ad ready, and returns
 * whether it did; after close, onCompleted runs and a new ad is loaded. createRewardPaintApp must
 * run first, since with no dialog the launch returns false.
 */
package com.bramerex.ui.commons.ads

import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk

interface RewardPaintAppAdManager {

    var interstitialAppLovinAd: AppLovinInterstitialAdDialog?
    var loadedAppLovinAd: AppLovinAd?

    fun destroyRewardsAd() {
        //khong lam gi caa
    }

    fun Context.launchRewardPaintAdIfNeeded(onCompleted: () -> Unit): Boolean {
        fun showApplovinAd() {
            interstitialAppLovinAd?.apply {
                setListeners(name = name, onClosed = {
                    onCompleted()
                    createRewardPaintApp()
                })
                showAndRender(loadedAppLovinAd)
            }
        }

        // A false result means nothing was shown and onCompleted will not run, so the caller must
        // continue on its own.
        return if (interstitialAppLovinAd?.isAdReadyToDisplay == true) {
            showApplovinAd()
            true
        } else false
    }

    fun Context.createRewardPaintApp() {
        destroyRewardsAd()
        // The dialog is replaced at once; loadedAppLovinAd is set only when adReceived fires, and
        // a failed load keeps the old value.
        interstitialAppLovinAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this)
        AppLovinSdk.getInstance(this).adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                loadedAppLovinAd = ad
            }

            override fun failedToReceiveAd(errorCode: Int) {}
        })
    }

    private companion object {
        const val name = "reward paint"
    }
}
