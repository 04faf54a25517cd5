/*
 * Immutable named record with a kid id and play-time entries. isPlayTime is true when any entry's
 * day equals the given day.
 */
package com.bramerex.models

data class GroupApp(val id: Long?, val name: String, val playTimes: List<PlayTimeGroupApp>, val kidId: Long) : App {

    fun isPlayTime(dayOfWeek: DayOfWeek?): Boolean {
        return playTimes.any { it.day == dayOfWeek }
    }

    companion object {

        fun getDefault() = GroupApp(1L, "default", emptyList(), 1L)
    }

}
