/*
 * Adds minutes to today's limit by resetting the limit alarm, logging the addition to analytics,
 * saving an event that carries the minutes as text, and then sending the add-time command to the
 * launcher model.
 */
package com.bramerex.ui.launcher

import akme.addTime
import akme.unsafeRunAsyncWithLog
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Commands
import com.bramerex.models.EventAction

class InitSlideContent6Minutes(private val owner: AddTimeMenuAction): (Int) -> Unit {
    override fun invoke(minutes: Int) {
        AlarmLimitTime.reset(owner.activity)
        owner.activity.firebaseAnalytics.addTime(minutes)
        owner.activity.repositoryModel.send(Commands.SaveEventCommand(EventAction.AddTimeTodayAction, minutes.toString())).unsafeRunAsyncWithLog()
        owner.activity.launcherModel.send(Commands.TodayDailyAddTimeLimitCommand(time = minutes)).unsafeRunAsyncWithLog()
    }

}
