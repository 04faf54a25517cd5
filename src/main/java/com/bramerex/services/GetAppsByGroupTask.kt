/*
 * Queries one kid's app rows in a single group, converts each stored row to an Application, and
 * returns them as a list.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toApplication
import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.vicpin.krealmextensions.query

internal class GetAppsByGroupTask(private val kidId: Long, private val groupId: Long) : () -> List<Application> {
    override fun invoke() = AppRepository()
            .query { equalTo("kidId", kidId).equalTo("groupId", groupId) }
            .map { it.toApplication() }
}
