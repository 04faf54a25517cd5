/*
 * Returns every stored promoted app whose status equals the visible status code, with each one
 * converted to AppPromoted.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toAppPromoted
import com.bramerex.models.AppPromoted
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.vicpin.krealmextensions.query

internal object GetVisiblePromotedAppsLambda: () -> List<AppPromoted> {
    override fun invoke(): List<AppPromoted> = AppPromotedRepository()
        .query{
            // The stored status field is matched against the enum's code, not the enum itself, so
            // only records holding that exact code are returned.
            equalTo("status", AppPromotedStatus.AppPromotedVisible.code)
        }
        .map { it.toAppPromoted() }
}
