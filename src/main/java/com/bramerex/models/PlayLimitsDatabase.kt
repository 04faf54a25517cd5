/*
 * Same two limits as PlayLimits, typed as Database, both defaulting to zero.
 */
package com.bramerex.models

data class PlayLimitsDatabase(
    val playTimeLimit: Int = 0,
    val bedTimeAlarm: Int = 0
) : Database
