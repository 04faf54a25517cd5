package com.bramerex.ui.launcher

import akme.resetTime
import akme.unsafeRunAsyncWithLog
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Commands

/**
 * Runs the same steps, in the same order, as the reset listener in InitSlideContent5.
 */
class InitSlideContent6Reset(private val owner: InitSlideContent6): () -> Unit {
    override fun invoke() {
        AlarmLimitTime.reset(owner.activity)
        resetTime(owner.activity.firebaseAnalytics)
        owner.activity.repositoryModel.send(Commands.ResetTimeTodayCommand()).unsafeRunAsyncWithLog()
        owner.activity.launcherModel.send(Commands.TodayDailyAddTimeLimitCommand(minutes = 0)).unsafeRunAsyncWithLog()
    }
}
