/*
 * Deletes one kid's events whose time lies between the bounds that veryEarly and veryLate compute
 * from the given calendar, with both bounds included.
 */
package com.bramerex.services

import akme.veryEarly
import akme.veryLate
import com.bramerex.models.EventRepository
import com.vicpin.krealmextensions.delete
import java.util.Calendar

internal class DeleteEventsTask(private val kidId: Long, private val calendar: Calendar) : () -> Unit {
    override fun invoke() {
        EventRepository().delete {
            equalTo("kidId", kidId)
            between("time", calendar.veryEarly(), calendar.veryLate())
        }
    }
}
