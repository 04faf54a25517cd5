// Stand-in for the AppLovin SDK (ad networks can't be had): the ad click callback.
package com.applovin.sdk

interface AppLovinAdClickListener {

    fun adClicked(ad: AppLovinAd?)
}
