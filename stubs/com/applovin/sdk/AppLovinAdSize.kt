// Stand-in for the AppLovin SDK (ad networks can't be had): the ad formats asked for.
package com.applovin.sdk

enum class AppLovinAdSize {
    INTERSTITIAL
}
