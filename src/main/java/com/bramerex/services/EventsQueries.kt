package com.bramerex.services

import com.bramerex.models.EventRepository
import com.vicpin.krealmextensions.query

class EventsQueries {

    private val eventRepository = EventRepository()

    /**
     * Only events for the given kid. Realm's between includes both start and end.
     */
    fun queryByTime(kidId: Long, start: Long, end: Long) = eventRepository.query { equalTo(EventRepository::kidId.name, kidId).between(EventRepository::time.name, start, end) }

}
