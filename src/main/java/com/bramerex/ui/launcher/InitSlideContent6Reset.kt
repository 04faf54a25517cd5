package com.bramerex.ui.launcher

import akme.resetTime
import akme.unsafeRunAsyncWithLog
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Commands

/**
 * Runs the same steps, in the same order, as the reset listener in AddTimeMenuAction.
 */
class InitSlideContent6Reset(private val owner: AddTimeMenuAction): () -> Unit {
    override fun invoke() {
        AlarmLimitTime.reset(owner.activity)
        owner.activity.firebaseAnalytics.resetTime()
        owner.activity.repositoryModel.send(Commands.ResetTimeTodayCommand()).unsafeRunAsyncWithLog()
        owner.activity.launcherModel.send(Commands.TodayDailyAddTimeLimitCommand(time = 0)).unsafeRunAsyncWithLog()
    }
}
