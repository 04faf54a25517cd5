/*
 * Resets the limit alarm, then tells the launcher model that today has no limit; no analytics or
 * event is recorded here.
 */
package com.bramerex.ui.launcher

import akme.unsafeRunAsyncWithLog
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Commands

class InitSlideContent6NoLimit(private val owner: AddTimeMenuAction): () -> Unit {
    override fun invoke() {
        AlarmLimitTime.reset(owner.activity)
        owner.activity.launcherModel.send(Commands.TodayDailyNoLimitCommand(noLimit = true)).unsafeRunAsyncWithLog()
    }
}
