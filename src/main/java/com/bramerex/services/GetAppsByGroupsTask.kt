/*
 * Returns one kid's apps that belong to any of the given groups, converting each stored row to an
 * Application; the id list becomes an array for the in filter.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toApplication
import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.vicpin.krealmextensions.query

internal class GetAppsByGroupsTask(private val kidId: Long, private val groupIds: List<Long>) : () -> List<Application> {
    override fun invoke() = AppRepository()
            .query { equalTo("kidId", kidId).`in`("groupId", groupIds.toTypedArray()) }
            .map { it.toApplication() }
}
