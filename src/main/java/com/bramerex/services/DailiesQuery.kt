/*
 * Loads every stored DailyRepository record and maps each one to a Daily through toDaily.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toDaily
import com.bramerex.models.Daily
import com.bramerex.models.DailyRepository
import com.vicpin.krealmextensions.queryAll

internal object DailiesQuery : () -> List<Daily> {
	override fun invoke() = DailyRepository().queryAll().map { it.toDaily() }
}
