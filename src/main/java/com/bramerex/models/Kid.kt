/*
 * Holds one kid's display settings, play limits and parent messages as an immutable value, and
 * picks the play limits that apply to the current day.
 */
package com.bramerex.models

import akme.getDayOfWeek
import java.util.Date

data class Kid(
    val name: String = "",
    val color: Int = 0x00,
    val sex: KidSex = KidSex.DoesNotMatter,
    val age: Int = 0,
    val showPhotos: Boolean = true,
    val showVideos: Boolean = true,
    val hideOnlineApps: Boolean = false,
    val setDaysIndividually: Boolean,
    val playLimits: List<PlayLimits>,
    val parentMessages: List<ParentMessage> = listOf(),
    val onlyMyMessages: Boolean = false,
) : App {
    companion object {
        /**
         * This holds a single PlayLimits(0, 0) entry with days not set individually, so
         * getPlayLimits returns that entry rather than null.
         */
        fun empty(): Kid = Kid(playLimits = listOf(PlayLimits(0, 0)), setDaysIndividually = false)
    }

    // Limits for today: one entry per weekday (Monday first) when set individually, otherwise the first entry.
    fun getPlayLimits(): PlayLimits? {
        return if (setDaysIndividually) {
            // getOrNull gives null instead of throwing when fewer than seven entries exist; a list
            // of 3 gives null from Thursday on.
            when (Date().getDayOfWeek()) {
                DayOfWeek.Monday -> playLimits.getOrNull(0)
                DayOfWeek.Tuesday -> playLimits.getOrNull(1)
                DayOfWeek.Wednesday -> playLimits.getOrNull(2)
                DayOfWeek.Thursday -> playLimits.getOrNull(3)
                DayOfWeek.Friday -> playLimits.getOrNull(4)
                DayOfWeek.Saturday -> playLimits.getOrNull(5)
                DayOfWeek.Sunday -> playLimits.getOrNull(6)
            }
        } else {
            // This is null only when playLimits is empty.
            playLimits.firstOrNull()
        }
    }
}
