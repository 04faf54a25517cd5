/*
 * Returns the first stored promoted-app record whose packageName matches, as the raw repository
 * object without conversion, or null.
 */
package com.bramerex.services

import com.bramerex.models.AppPromotedRepository
import com.vicpin.krealmextensions.queryFirst

internal class GetPromotedAppRepositoryByPackageNameLambda(private val packageName: String) : () -> AppPromotedRepository? {
    override fun invoke(): AppPromotedRepository? =
        AppPromotedRepository().queryFirst { equalTo("packageName", packageName) }
}
