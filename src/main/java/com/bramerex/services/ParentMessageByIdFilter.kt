package com.bramerex.services

import com.bramerex.models.ParentMessageRepository
import io.realm.RealmQuery

/**
 * Description: filter for ParentMessageRepository realm list to match a given message id
 */
internal class ParentMessageByIdFilter(private val id: Long) :
	(RealmQuery<ParentMessageRepository>) -> Unit {

	// filter a messages list to retrieve one with id == id passed to the constructor
	override fun invoke(query: RealmQuery<ParentMessageRepository>) {
		// Adds the message id condition to the caller's query in place; nothing is returned.
		query.equalTo("id", id)
	}
}
