package com.bramerex.services

import com.bramerex.models.GroupAppRepository
import io.realm.RealmQuery

/**
 * Description: filter for GroupAppRepository realm list to match a given group id
 */
internal class GroupAppByIdFilter(private val id: Long) : (RealmQuery<GroupAppRepository>) -> Unit {

	// filter a groups list to retrieve one with id == id passed to the constructor
	override fun invoke(query: RealmQuery<GroupAppRepository>) {
		// Adds the id condition to the caller's query in place; nothing is returned.
		query.equalTo("id", id)
	}
}
