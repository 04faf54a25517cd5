package com.bramerex.services

import com.bramerex.conversions.repository2app.toBrameRexApplication
import com.bramerex.models.BrameRexAppRepository
import com.bramerex.models.BrameRexApplication
import com.vicpin.krealmextensions.query

/**
 * Description: query to fetch the BrameRexApps of a kid from Realm
 */
internal class BrameRexAppsQuery(private val kidId: Long) : () -> List<BrameRexApplication> {

	// fetch all kids launcher apps for a specific kid from Realm
	override fun invoke() = BrameRexAppRepository()
		.query {
			// Empty list when the kid has no launcher apps; no other condition is applied.
			equalTo("kidId", kidId)
		}
		.map { it.toBrameRexApplication() }
}
