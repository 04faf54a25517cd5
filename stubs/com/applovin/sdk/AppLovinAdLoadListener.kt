// Stand-in for the AppLovin SDK (ad networks can't be had): the ad load callbacks.
package com.applovin.sdk

interface AppLovinAdLoadListener {

    fun adReceived(ad: AppLovinAd)

    fun failedToReceiveAd(errorCode: Int)
}
