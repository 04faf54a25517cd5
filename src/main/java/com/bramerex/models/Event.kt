/*
 * Records one action for a kid at a given time, with a free-form data string.
 */
package com.bramerex.models

import java.util.Calendar
import java.util.Date

data class Event(
        var kidId: Long,
        var actionType: EventAction,
        var data: String,
        var time: Date
): App {
    companion object {
        /**
         * Builds a NowAction event with empty data, stamped with the current Date.
         */
        fun now(kidId: Long): Event {
            val now = Date()
            val nowCalendar = Calendar.getInstance()
            nowCalendar.time = now
            return Event(kidId, EventAction.NowAction, "", now)
        }
    }
}
