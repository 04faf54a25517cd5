/*
 * Pairs one calendar date with per-app usage stats.
 */
package com.bramerex.models

import java.util.Calendar

data class DailyUsageStats(
        val calendar: Calendar,
        val apps: List<AppUsageStats>
): App
