/*
 * Records one day's play state: the date, when play started, and the day's extra minutes and
 * flags. now() takes the date and start from the current time and clears every other field.
 */
package com.bramerex.models

import akme.extractDate
import akme.extractHour
import akme.toMinuteOfDay
import java.util.Date

/**
 * minutesAdded, noLimit and warning10MinutesShowed are var, so equals and hashCode change after
 * they are mutated.
 */
data class Daily(val year: Int,
                 val month: Int,
                 val day: Int,
                 val playTimeStart: Int,
                 var minutesAdded: Int,
                 var noLimit: Boolean,
                 var warning10MinutesShowed: Boolean) : App {
    companion object {
        fun now(): Daily {
            val date = Date()
            val (year, month, day) = date.extractDate()
            val playTimeStart = date.extractHour().toMinuteOfDay()
            return Daily(year = year,
                    month = month,
                    day = day,
                    playTimeStart = playTimeStart,
                    minutesAdded = 0,
                    noLimit = false,
                    warning10MinutesShowed = false)
        }
    }
}
