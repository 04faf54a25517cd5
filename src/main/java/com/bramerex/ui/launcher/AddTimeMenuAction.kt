/*
 * Handles the add-time menu entry for today's limit. If today's state has no limit, a tap only
 * turns no-limit mode off. Otherwise a ManageTimeDialog offers reset, no limit or extra minutes,
 * and each choice resets AlarmLimitTime before it sends its commands.
 */
package com.bramerex.ui.launcher

import akme.addTime
import akme.resetTime
import akme.unsafeRunAsyncWithLog
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.ui.launcher.dialog.ManageTimeDialog

class AddTimeMenuAction(internal val activity: BrameRexActivity): () -> Unit {
    override fun invoke() {
        val state = activity.launcherModel.todayDailyState.getValue()
        // A null state counts as limited and opens the dialog.
        if (state?.noLimit == true)
            activity.launcherModel.send(Commands.TodayDailyNoLimitCommand(noLimit = false)).unsafeRunAsyncWithLog()
        else {
            val dialog = ManageTimeDialog()
            // Reset goes to the repository first, then sends an added time of 0 to the launcher
            // model.
            dialog.onResetListener = {
                AlarmLimitTime.reset(activity)
                activity.firebaseAnalytics.resetTime()
                activity.repositoryModel.send(Commands.ResetTimeTodayCommand()).unsafeRunAsyncWithLog()
                activity.launcherModel.send(Commands.TodayDailyAddTimeLimitCommand(time = 0)).unsafeRunAsyncWithLog()
            }
            dialog.onNoLimitListener = {
                AlarmLimitTime.reset(activity)
                activity.launcherModel.send(Commands.TodayDailyNoLimitCommand(noLimit = true)).unsafeRunAsyncWithLog()
            }
            // Picking 15 minutes logs analytics with 15, saves an AddTimeTodayAction event with
            // the text "15" and sends TodayDailyAddTimeLimitCommand(time = 15).
            dialog.onMinutesListener = {
                AlarmLimitTime.reset(activity)
                activity.firebaseAnalytics.addTime(it)
                activity.repositoryModel.send(Commands.SaveEventCommand(EventAction.AddTimeTodayAction, it.toString())).unsafeRunAsyncWithLog()
                activity.launcherModel.send(Commands.TodayDailyAddTimeLimitCommand(time = it)).unsafeRunAsyncWithLog()
            }
            dialog.show(activity.supportFragmentManager, "dialog")
        }
    }
}
