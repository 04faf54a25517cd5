package com.bramerex.services

import com.bramerex.models.GroupAppRepository
import io.realm.RealmQuery

/**
 * Description: filter for GroupAppRepository realm list to match kid=1
 */
internal object KidOneGroupAppFilter : (RealmQuery<GroupAppRepository>) -> Unit {

	// filter a groups list to retrieve the groups of kid id=1 which is the id for app users
	override fun invoke(query: RealmQuery<GroupAppRepository>) {
		// Restricts the caller's query to kid id 1, the app user, in place.
		query.equalTo("kidId", 1L)
	}
}
