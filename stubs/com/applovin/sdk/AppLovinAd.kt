// Stand-in for the AppLovin SDK (ad networks can't be had): a loaded ad; none is ever made.
package com.applovin.sdk

interface AppLovinAd
