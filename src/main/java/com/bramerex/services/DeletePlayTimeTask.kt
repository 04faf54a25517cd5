/*
 * Deletes the play-time group app rows for one day; when the day is null, the filter matches rows
 * whose day is 100 instead.
 */
package com.bramerex.services

import com.bramerex.models.DayOfWeek
import com.bramerex.models.PlayTimeGroupAppRepository
import com.vicpin.krealmextensions.delete

internal class DeletePlayTimeTask(private val dayOfWeek: DayOfWeek?) : () -> Unit {
    override fun invoke() {
        PlayTimeGroupAppRepository().delete {
            equalTo("day", dayOfWeek?.day ?: 100)
        }
    }
}
