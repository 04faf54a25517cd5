package com.bramerex.services

import com.bramerex.models.KidRepository
import io.realm.RealmQuery

internal object KidOneFilter : (RealmQuery<KidRepository>) -> Unit {

	// filter a kids list to match the id=1
	override fun invoke(query: RealmQuery<KidRepository>) {
		// Kid id 1 is the application user; the condition is added in place.
		query.equalTo("id", 1L)
	}
}
