/*
 * Holds one day's play-time settings as read-only values and its running counters, state and flags
 * as mutable ones; defaults allow building it without arguments.
 */
package com.bramerex.models

data class DailyDatabase(
        val lastUpdate: String = "",
        val playTimeStart: Int = 0,
        val playTimeLimit: Int = 0,
        val bedTimeAlarm: Int = 0,
        var usedUpMinutes: Int = 0,
        var playState: String = "normal",
        var playPercent: Int = 0,
        var minutesToBedTime: Int = 0,
        var warning10MinutesShowed: Boolean = false,
        var pause: Boolean = false,

        val day: String = ""
): Database {
    companion object {
        /**
         * Lives in the companion object, so it is one shared value, not per instance.
         */
        const val parentId = "dailies"
    }
}
