package com.bramerex.services

import com.bramerex.conversions.repository2app.toParentMessage
import com.bramerex.models.ParentMessage
import com.bramerex.models.ParentMessageRepository
import com.vicpin.krealmextensions.queryFirst

/**
 * Description: query for a parent message by id
 */
internal class ParentMessageQuery(private val id: Long) : () -> ParentMessage? {

	// fetch the first message from Realm matching the id passed to the query
	override fun invoke() = ParentMessageRepository()
		.queryFirst {
			// Null when no message has this id; only the first match is converted.
			equalTo("id", id)
		}
		?.toParentMessage()
}
