/*
 * Reports whether at least one stored promoted app has the installed status code.
 */
package com.bramerex.services

import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.vicpin.krealmextensions.queryFirst

internal object IsInstalledSomePromotedAppLambda: ()  -> Boolean {
    override fun invoke(): Boolean = AppPromotedRepository()
        .queryFirst {
            equalTo("status", AppPromotedStatus.AppPromotedInstalled.code)
        } != null

}
