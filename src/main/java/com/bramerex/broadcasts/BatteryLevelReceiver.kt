/*
 * Reacts to the low-battery system broadcast. It first loads today's daily record through a model,
 * then sends a warning command built from device status and that record. Each receiver instance
 * creates the model once, with new service objects. The work runs as an IO program started
 * asynchronously by unsafeRunAsyncWithLog.
 */
package com.bramerex.broadcasts

import akme.getAndroidId
import akme.batteryPercentage
import akme.isPause
import akme.isRemotePremium
import akme.unsafeRunAsyncWithLog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import arrow.effects.extensions.io.monad.binding
import com.bramerex.actors.broadcasts.BatteryLevelModel
import com.bramerex.models.Commands
import com.bramerex.services.ApiService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class BatteryLevelReceiver : BroadcastReceiver() {

    internal val batteryLevelModel: BatteryLevelModel = BatteryLevelModel(RepositoryService(), EventsService(), FirebaseService(), ApiService())

    override fun onReceive(c: Context?, intent: Intent?) {
        // A null context or any action other than ACTION_BATTERY_LOW matches no branch, so nothing
        // happens.
        when {
            c != null -> {
                when (intent?.action) {
                    Intent.ACTION_BATTERY_LOW -> {
                        // Loads today's daily state and kid, then sends the low battery warning
                        binding {
                            val daily = !batteryLevelModel.sendGettingDaily(Commands.GetTodayDailyCommand())
                            // Inside binding, the ! operator runs each IO in turn, so the warning
                            // is sent only after the daily load finishes. The pair's second
                            // element is passed before its first, following the command's
                            // parameter order.
                            !batteryLevelModel.send(Commands.WarningBatteryLowCommand(c.isRemotePremium(), c.getAndroidId(), daily.second, daily.first, c.isPause(), c.batteryPercentage))
                            Unit
                        }.unsafeRunAsyncWithLog()
                    }
                }
            }
        }
    }

}
