package com.bramerex.services

import com.bramerex.conversions.repository2app.toGroupApp
import com.bramerex.conversions.repository2app.toPlayTimeGroupApp
import com.bramerex.models.GroupApp
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.PlayTimeGroupAppRepository
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryAll

/**
 * Description: query to fetch all GroupApps of kid1 from Realm
 */
internal object GroupAppsQuery : () -> List<GroupApp> {

	// fetch all groups for app users (kid=1) from Realm
	override fun invoke(): List<GroupApp> {
		// All play times are loaded once and split per group in memory, avoiding one query per
		// group.
		val playTimes = PlayTimeGroupAppRepository().queryAll().map { it.toPlayTimeGroupApp() }
		return GroupAppRepository()
			.query(KidOneGroupAppFilter)
			.map {
				// A group with no play times gets an empty list.
				val playTime = playTimes.filter { playTime -> playTime.groupId == it.id }
				it.toGroupApp(playTime)
			}
	}
}
