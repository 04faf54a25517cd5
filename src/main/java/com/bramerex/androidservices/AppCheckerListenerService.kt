/*
 * Declares one operation that takes a list of applications and today's daily state and returns an
 * IO effect to run later.
 */
package com.bramerex.androidservices

import arrow.effects.IO
import com.bramerex.models.Application
import com.bramerex.models.TodayDailyState

interface AppCheckerListenerService {
    fun loadData(apps: List<Application>, today: TodayDailyState): IO<Unit>
}
