/*
 * Limits a second AppLovin interstitial by elapsed time rather than by call count.
 * launchInterstitialForKidIfNeeded shows the preloaded ad only when more than minutesFoKids has
 * passed since the last display. Each close or load failure calls the caller's onClose and
 * rebuilds the dialog with a fresh preload, so the next eligible call has an ad waiting.
 */
package com.bramerex.ui.commons.ads

import android.app.Activity

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk

import java.util.Date

interface InterstitialFoKidsAdManager {

    val minutesFoKids: Int

    var lastTimeAdWasOpened: Long

    var loadedAppLovinForKidsAd: AppLovinAd?

    var interstitialAppLovinForKidsAd: AppLovinInterstitialAdDialog?

    fun createInterstitialForKids(context: Activity, adForKid: AdForKid) {
        destroyKidsAd()

        interstitialAppLovinForKidsAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)

        AppLovinSdk.getInstance(context).adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                loadedAppLovinForKidsAd = ad
            }

            override fun failedToReceiveAd(errorCode: Int) {

            }
        })
    }

    fun destroyKidsAd() {

    }

    fun launchInterstitialForKidIfNeeded(context: Activity, adForKid: AdForKid, onClose: () -> Unit): Boolean {
        val currentTimeMillis = Date().time
        // minutesFoKids is the minimal interval between ads, in milliseconds
        return if (currentTimeMillis - lastTimeAdWasOpened > minutesFoKids) {
            interstitialAppLovinForKidsAd?.let {
                it.setListeners(
                        name = name,
                        onOpened = {
                            lastTimeAdWasOpened = currentTimeMillis
                        },
                        onClosed = {
                            onClose()
                            createInterstitialForKids(context, adForKid)
                        },
                        onFailed = {
                            onClose()
                            createInterstitialForKids(context, adForKid)
                        }
                )

                it.showAndRender(loadedAppLovinForKidsAd)

            }
            // Returns true whenever the interval has passed, even when no dialog exists and
            // nothing is shown.
            true
        } else false
    }

    /**
     * Only the two object cases below exist, so a when over AdForKid can be exhaustive.
     */
    sealed class AdForKid {
        object LauncherAdForKid : InterstitialFoKidsAdManager.AdForKid()
        object VideoAdForKid : InterstitialFoKidsAdManager.AdForKid()
    }

    companion object {
        private const val name = "kids"

        /**
         * Millisecond durations matching their names, in the same unit that minutesFoKids is
         * compared in.
         */
        const val thirtySeconds = 30000
        const val twoMinutes = 120000
        const val fiveMinutes = 300000
        const val tenMinutes = 600000
        const val eightMinutes = 480000
    }
}
