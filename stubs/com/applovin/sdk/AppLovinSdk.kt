// Stand-in for the AppLovin SDK (ad networks can't be had): one SDK object per process; it can be
// initialised, and its ad service fetches nothing.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {

    val adService: AppLovinAdService = AppLovinAdService()

    var isInitialized: Boolean = false
        private set

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): AppLovinSdk = instance

        @JvmStatic
        fun initializeSdk(context: Context) {
            getInstance(context).isInitialized = true
        }
    }
}
