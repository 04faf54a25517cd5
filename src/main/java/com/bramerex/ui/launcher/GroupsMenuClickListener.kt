/*
 * Opens today's group picker, or a purchase prompt when the user is neither premium nor has a
 * promoted app installed. The picker's first ticks come from the ids stored for today when the
 * stored groups day matches today's key, and otherwise from each group's play-time rule. Choosing
 * groups stores the day and the ids and reloads apps; choosing preferences removes the stored day
 * and reloads.
 */
package com.bramerex.ui.launcher

import akme.getCompatVectorDrawable
import akme.getDayOfWeek
import akme.getGroupsDay
import akme.getGroupsIds
import akme.getPremCode
import akme.removeGroupsDay
import akme.setGroupsDay
import akme.setGroupsIds
import akme.showAlertWithAction
import akme.tint
import akme.toKey
import akme.unsafeRunAsyncWithLog
import akme.zipIndex

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.ui.launcher.dialog.SelectGroupsTodayDialog

import java.util.Date

class GroupsMenuClickListener(private val activity: BrameRexActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // A missing value counts as no promoted app installed.
        val isInstalledPromotedApp = this.activity.launcherModel.isInstalledSomePromotedApp.getValue() ?: false
        val purchaseModel = this.activity.purchaseModel
        if (!purchaseModel.isPremium(activity.getPremCode()) && !isInstalledPromotedApp) {
            val drawable = this.activity.resources.getCompatVectorDrawable(R.drawable.ic_medal_white_24dp)
            drawable?.tint(Color.BLACK)
            activity.showAlertWithAction(R.string.purchase_title, R.string.groups_purchase_message, R.string.purchase_show, drawable) {
                this.activity.navigationStatelessModel.send(Commands.OpenPurchaseCommand(15002)).unsafeRunAsyncWithLog()
            }
        } else
        {
            val dialog = SelectGroupsTodayDialog()
            val groups = this.activity.launcherModel.groupsState.getValue().orEmpty()
            // Compares the stored day key with today's key, so ids saved on an earlier day are not
            // used for the ticks.
            val isToday = this.activity.getGroupsDay() == Date().toKey()
            // The group with id 1 is the default group and shows a localized name
            val groupNames = groups.map {
                if (it.id == 1L) this.activity.getString(R.string.groups_default_name)
                else it.name
            }
            val kidSetDaysIndividually = this.activity.launcherModel.kidState.getValue()?.setDaysIndividually ?: false
            // Null when days are not set individually, so isPlayTime then receives null instead of
            // today's weekday.
            val playTimeCurrentDay = if (kidSetDaysIndividually) Date().getDayOfWeek() else null
            val selectedList = if(isToday) {
                var todayGroups = this.activity.getGroupsIds()
                if (todayGroups.isEmpty()) {
                    // With nothing stored, group 1 is ticked; for groups with ids 1, 4 and 7 the
                    // ticks are true, false, false.
                    todayGroups = listOf(1L)
                }
                groups.map { todayGroups.contains(it.id) }
            } else {
                groups.map { it.isPlayTime(playTimeCurrentDay) }
            }
            // Names and ticks are built from the same groups list, so index i in both arrays, and
            // in the selected array passed back, means groups[i].
            dialog.arguments = Bundle().apply {
                putStringArray("key_groups", groupNames.toTypedArray())
                putBooleanArray("key_selected", selectedList.toBooleanArray())
            }
            // Groups without an id are dropped by mapNotNull before the ids are stored.
            dialog.onChangeItems = { selected ->
                val selectedGroups = groups.zipIndex().filter { (_, index) -> selected[index] }
                val selectedIds = selectedGroups.mapNotNull { it.first.id }
                this.activity.setGroupsDay()
                this.activity.setGroupsIds(selectedIds)
                
                this.activity.launcherModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
            }
            dialog.onUsePreferences = {
                this.activity.removeGroupsDay()
                
                this.activity.launcherModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
            }
            dialog.show(this.activity.supportFragmentManager, "group_dialog")
        }
    }
}
