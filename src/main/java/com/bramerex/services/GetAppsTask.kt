/*
 * Returns every stored app of one kid, whatever its group, with each repository row converted to
 * an Application.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toApplication
import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.vicpin.krealmextensions.query

internal class GetAppsTask(private val kidId: Long) : () -> List<Application> {
    override fun invoke() = AppRepository()
            .query { equalTo("kidId", kidId) }
            .map { it.toApplication() }
}
