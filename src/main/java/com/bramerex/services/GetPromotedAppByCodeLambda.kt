/*
 * Finds the first stored promoted app whose code equals the given one and converts it to
 * AppPromoted. It returns null when none matches.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toAppPromoted
import com.bramerex.models.AppPromoted
import com.bramerex.models.AppPromotedRepository
import com.vicpin.krealmextensions.queryFirst

internal class GetPromotedAppByCodeLambda(private val code: String) : () -> AppPromoted? {
    override fun invoke(): AppPromoted? =
        AppPromotedRepository().queryFirst { equalTo("code", code) }?.toAppPromoted()
}
