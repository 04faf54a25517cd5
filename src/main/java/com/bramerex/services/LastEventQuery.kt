package com.bramerex.services

import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.vicpin.krealmextensions.querySorted
import io.realm.Sort

/**
 * Description: query the last event for a kid in Realm
 */
internal class LastEventQuery(private val kidId: Long) : () -> EventAction? {

	// fetch the latest event from Realm and map it to its action
	override fun invoke() = EventRepository().querySorted("time", Sort.DESCENDING) {
		// Newest event first; UnknownAction events are not excluded here, unlike EventsByDayQuery.
		// Null when the kid has no events.
		equalTo("kidId", kidId)
	}.firstOrNull()?.let { EventAction.toAction(it.actionType) }
}
