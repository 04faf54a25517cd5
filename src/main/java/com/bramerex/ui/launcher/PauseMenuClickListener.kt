/*
 * Toggles the pause state from the menu. Leaving pause clears the flag, reloads today's state and
 * closes the menu. Entering pause asks for a rest time first and sets the flag only when that
 * dialog is dismissed.
 */
package com.bramerex.ui.launcher

import akme.isPause
import akme.setPause
import akme.setRestingTime

import android.os.Bundle
import android.view.View

import com.bramerex.ui.launcher.dialog.SelectRestTimeDialog

class PauseMenuClickListener(private val activity: BrameRexActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.isPause()) {
            activity.setPause(false)
            val todayState = activity.launcherModel.todayDailyState.getValue()
            if (todayState != null) {
                activity.loadTodayState(todayState)
            }
            activity.closeMenuIfNecessary()
        } else {
            val dialog = SelectRestTimeDialog()
            val bundle = Bundle()
            bundle.putInt("colorKey", activity.launcherModel.kidState.getValue()?.color ?: 0)
            dialog.arguments = bundle
            // The chosen rest time and the pause flag are both stored before today's state is
            // reloaded; with no today state, nothing is reloaded.
            dialog.onDismiss = {
                activity.setRestingTime(it)
                activity.setPause(true)
                
                val todayState = activity.launcherModel.todayDailyState.getValue()
                if (todayState != null) {
                    activity.loadTodayState(todayState)
                }
            }
            dialog.show(activity.supportFragmentManager, "dialog")
        }
    }
}
