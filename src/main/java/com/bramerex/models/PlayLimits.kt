/*
 * Holds a play time limit and bed time alarm as integers.
 */
package com.bramerex.models

data class PlayLimits(
    val playTimeLimit: Int,
    val bedTimeAlarm: Int
) : App
