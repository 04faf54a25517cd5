/*
 * Shows one row per AppUsageStats entry: the app's foreground time in an HourView and its icon
 * loaded through Glide. The holder finds both views once, and onBindViewHolder sets both on every
 * bind, so recycled rows are fully overwritten.
 */
package com.bramerex.ui.preferences.adapters

import akme.setImageByPackageName
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.AppUsageStats
import com.bramerex.ui.commons.widgets.HourView

class SummaryMonthAdapter(val usage: List<AppUsageStats>) : RecyclerView.Adapter<SummaryMonthAdapter.SummaryViewHolder>() {

    class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hour = itemView.findViewById<HourView>(R.id.summary_month_stats_hour)
        val appOne = itemView.findViewById<ImageView>(R.id.summary_month_stats_app_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SummaryViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.usage_month_stats_item, parent, false))

    override fun getItemCount() = usage.size

    override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
        val day = usage[position]
        // Integer division truncates, so 59999 gives 59 and anything below 1000 gives 0.
        val dayUsage = day.totalTimeInForeground.toInt() / 1000

        holder.run {
            hour.setTime(dayUsage)
            // The icon is requested on every bind by the app's package and class name, replacing
            // whatever a recycled row showed.
            Glide.with(holder.itemView.context)
                .setImageByPackageName(holder.itemView.context, appOne, day.application.packageName, day.application.className)
        }
    }
}
