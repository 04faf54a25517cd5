/*
 * Converts a Daily to its repository form under the given id and saves it when invoked.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toRepository
import com.bramerex.models.Daily
import com.vicpin.krealmextensions.save

internal class SaveDailyAction(private val daily: Daily, private val id: Long) : () -> Unit {

    override fun invoke() {
        daily.toRepository(id).save()
    }

}
