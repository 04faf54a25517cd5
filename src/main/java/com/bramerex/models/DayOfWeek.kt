/*
 * Maps java.util.Calendar day-of-week numbers to a closed set of singleton objects, each keeping
 * Calendar's own number, where Sunday is 1 and Saturday 7.
 */
package com.bramerex.models

import java.util.Calendar

sealed class DayOfWeek(val day: Int) {

    object Monday: DayOfWeek(2)

    object Tuesday: DayOfWeek(3)

    object Wednesday: DayOfWeek(4)

    object Thursday: DayOfWeek(5)

    object Friday: DayOfWeek(6)

    object Saturday: DayOfWeek(7)

    object Sunday: DayOfWeek(1)

    companion object {
        /**
         * Any value outside Calendar's 1 to 7 range, such as 0, falls back to Monday.
         */
        fun get(day: Int) = when(day) {
            Calendar.MONDAY -> DayOfWeek.Monday
            Calendar.TUESDAY -> DayOfWeek.Tuesday
            Calendar.WEDNESDAY -> DayOfWeek.Wednesday
            Calendar.THURSDAY -> DayOfWeek.Thursday
            Calendar.FRIDAY -> DayOfWeek.Friday
            Calendar.SATURDAY -> DayOfWeek.Saturday
            Calendar.SUNDAY -> DayOfWeek.Sunday
            else -> DayOfWeek.Monday
        }
    }
}
