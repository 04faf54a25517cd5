/*
 * Carries one app's usage totals and logs them in readable form.
 */
package com.bramerex.models

import akme.logD
import akme.secondsToHoursMinutesAndSeconds
import java.text.SimpleDateFormat

data class AppUsageStats(val application: Application, val totalTimeInForeground: Long, val timesUsed: Int) : App {
    private val dt = SimpleDateFormat("dd-MM-yyyy HH:mm")

    /**
     * Divides foreground time by 1000 and truncates to Int before formatting, so 125500 becomes
     * 125.
     */
    fun print() {
        ("========>>> " + application.packageName).logD()
        ("total: " + (totalTimeInForeground / 1000).toInt().secondsToHoursMinutesAndSeconds()).logD()
        ("timesUsed: " + timesUsed).logD()
    }
}
