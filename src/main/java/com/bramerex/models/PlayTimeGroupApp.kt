/*
 * Holds a group's play-time limit for an optional weekday; only allowed can change.
 */
package com.bramerex.models

data class PlayTimeGroupApp(
    val playTimeLimit: Int,
    val day: DayOfWeek?,
    var allowed: Boolean = false,
    val groupId: Long
) : App
