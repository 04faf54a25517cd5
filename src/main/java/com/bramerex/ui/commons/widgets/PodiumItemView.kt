/*
 * Compound view for one podium entry: it inflates podium_item into itself once, and setData then
 * fills its icon, time and position from an AppUsageStats.
 */
package com.bramerex.ui.commons.widgets

import akme.formatSeconds
import akme.setImageByPackageName
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.AppUsageStats

class PodiumItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.podium_item, this)
    }

    fun setData(position: Int, appUsageStats: AppUsageStats) {

        // Glide loads the icon from the application's package and class names.
        Glide.with(context).setImageByPackageName(
            context,
            findViewById<ImageView>(R.id.podium_icon),
            appUsageStats.application.packageName,
            appUsageStats.application.className,
        )

        // The total is divided by 1000 and truncated to Int before formatSeconds, so 125400
        // becomes 125; the views are looked up again on each call.
        val timeInForeground = (appUsageStats.totalTimeInForeground / 1000).toInt()
        findViewById<TextView>(R.id.podium_icon_data).text = timeInForeground.formatSeconds()
        findViewById<TextView>(R.id.podium_icon_position).text = position.toString()
    }

}
