/*
 * Old-API alarm target: runs exec when the broadcast arrives, and does nothing without a context.
 */
package com.bramerex.jobs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmLimitTimeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            AlarmLimitTime("ALARM").exec(context)
        }
    }
}
