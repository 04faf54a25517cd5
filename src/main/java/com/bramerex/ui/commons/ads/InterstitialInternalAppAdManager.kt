/*
 * Gates an internal-app interstitial behind a call counter: a zero counter starts loading an ad,
 * later calls raise the counter, and once it reaches triesToShowAd the loaded ad is shown and
 * closing it loads the next one. Implementers hold the dialog, the loaded ad and the counter.
 */
package com.bramerex.ui.commons.ads

import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk

interface InterstitialInternalAppAdManager {

    var interstitialAppLovinAd: AppLovinInterstitialAdDialog?
    var loadedAppLovinAd: AppLovinAd?

    var triesToOpenAd: Int
    val triesToShowAd: Int

    fun destroyAd() {
        //khong lam gi caa
    }

    /**
     * True once the counter has reached the threshold; with a triesToShowAd of zero or less it is
     * true from the first call.
     */
    fun adWillLaunchedNextTime() = triesToOpenAd >= triesToShowAd

    /**
     * @return true intersitial shown else false
     */
    fun Context.launchInterstitialAdIfNeeded(internalApp: InternalApp, onClose: () -> Unit): Boolean {
        fun showAppLovinAd() {
            interstitialAppLovinAd?.apply {
                // After onClose, a fresh ad is loaded for the next show. The counter resets to 0
                // only when onOpened fires.
                setListeners(name = name, onClosed = {
                    onClose()
                    createInterstitialInternalApp(internalApp)
                }, onOpened = {
                    triesToOpenAd = 0
                })
                showAndRender(loadedAppLovinAd)
            }
        }

        // With triesToShowAd = 3, calls one to three load an ad once and move the counter 0→1→2→3,
        // each returning false; the fourth call shows the ad and returns true, even if the dialog
        // is null.
        return when {
            adWillLaunchedNextTime() -> {
                showAppLovinAd()
                true
            }

            triesToOpenAd == 0 -> {
                createInterstitialInternalApp(internalApp)
                triesToOpenAd++
                false
            }

            else -> {
                triesToOpenAd++
                false
            }
        }
    }

    sealed class InternalApp {
        object ColorByNumber : InternalApp()
        object PhotoEditor : InternalApp()
        object Paint : InternalApp()
    }

    fun Context.createInterstitialInternalApp(internalApp: InternalApp) {
        destroyAd()
        // Replaces the dialog at once; loadedAppLovinAd keeps its old value until adReceived runs,
        // and a failed load leaves it as is.
        interstitialAppLovinAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this)
        AppLovinSdk.getInstance(this).adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                loadedAppLovinAd = ad
            }

            override fun failedToReceiveAd(errorCode: Int) {}
        })
    }

    private companion object {
        const val name = "internal app"
    }
}
