/*
 * Builds an AppUsageStats for an application from Android UsageStats, clamping negative foreground
 * time to zero and setting timesUsed to 0.
 */
package com.bramerex.conversions.android2app

import android.app.usage.UsageStats
import com.bramerex.models.AppUsageStats
import com.bramerex.models.Application
import kotlin.math.max

fun UsageStats.toAppUsageStats(application: Application): AppUsageStats {
    return AppUsageStats(
        application = application,
        totalTimeInForeground = max(this.totalTimeInForeground, 0L),
        timesUsed = 0
    )
}
