package com.bramerex.services

import com.bramerex.conversions.repository2app.toGroupApp
import com.bramerex.conversions.repository2app.toPlayTimeGroupApp
import com.bramerex.models.GroupApp
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.PlayTimeGroupAppRepository
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.query

/**
 * Description: query fot a GroupApp given its id read from Realm for kid1
 */
internal class GroupAppQuery(private val id: Long) : () -> GroupApp? {

	// fetch the group with the given id for kid1 together with its play times
	override fun invoke(): GroupApp? {
		// Play times are matched by group id alone and loaded before the group lookup, so they are
		// fetched even when null is returned.
		val playTimes = PlayTimeGroupAppRepository()
			.query { equalTo("groupId", id) }
			.map { it.toPlayTimeGroupApp() }

		// Only a group owned by kid 1 is returned; the same id under another kid yields null.
		return GroupAppRepository().queryFirst {
			equalTo("id", id)
				.equalTo("kidId", 1L)
		}?.toGroupApp(playTimes)
	}
}
