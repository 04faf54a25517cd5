// Stand-in for the AppLovin SDK (ad networks can't be had): the ad display callbacks.
package com.applovin.sdk

interface AppLovinAdDisplayListener {

    fun adDisplayed(ad: AppLovinAd?)

    fun adHidden(ad: AppLovinAd?)
}
