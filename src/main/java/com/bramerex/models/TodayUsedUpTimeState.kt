/*
 * Snapshot of today's used minutes, optional play limit and no-limit flag.
 */
package com.bramerex.models

data class TodayUsedUpTimeState(val usedUpMinutes: Int, val playTimeLimit: Int?, val noLimitToday: Boolean): State
