/*
 * Returns the raw stored promoted-app record with the given code, or null;
 * GetPromotedAppByCodeLambda runs the same query but converts the result.
 */
package com.bramerex.services

import com.bramerex.models.AppPromotedRepository
import com.vicpin.krealmextensions.queryFirst

internal class GetPromotedAppRepositoryLambda(private val code: String) : () -> AppPromotedRepository? {
    override fun invoke(): AppPromotedRepository? =
        AppPromotedRepository().queryFirst { equalTo("code", code) }
}
