package com.bramerex.services

import com.bramerex.models.EventRepository
import com.vicpin.krealmextensions.query

class EventsQueries {

    private val eventRepository = EventRepository()

    /**
     * Only events for kidId 1. Realm's between includes both start and end.
     */
    fun queryByTime(start: Long, end: Long) = eventRepository.query { equalTo(EventRepository::kidId.name, 1L).between(EventRepository::time.name, start, end) }

}
