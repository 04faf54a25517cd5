package com.bramerex.services

import akme.veryEarly
import akme.veryLate
import com.bramerex.conversions.repository2app.toEvent
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.vicpin.krealmextensions.query
import java.util.Calendar

/**
 * Description: query for events of a day for a kid with a calendar
 */
internal class EventsByDayQuery(private val kidId: Long, private val calendar: Calendar) :
	() -> List<Event> {

	// fetch all events from Realm for a given day and kid
	override fun invoke() = EventRepository()
		.query {
			// UnknownAction events are dropped, and only times between veryEarly() and veryLate()
			// of the calendar's day count, bounds included.
			equalTo("kidId", kidId)
				.notEqualTo("actionType", EventAction.UnknownAction.id)
				.between("time", calendar.veryEarly(), calendar.veryLate())
		}
		.map { it.toEvent() }
}
