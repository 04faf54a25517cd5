/*
 * Binds one row per usage entry, showing foreground time, app name, open count, icon and a bar for
 * that app's share of the combined time. The combined time in seconds is computed once, at
 * construction, from the list as passed in.
 */
package com.bramerex.ui.preferences.adapters

import akme.formatSeconds
import akme.setImageByPackageName

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.AppUsageStats
import com.bramerex.ui.commons.widgets.PercentageBarView

import kotlin.math.absoluteValue
import kotlin.math.max

class AppUsageStatAdapter(val usage: List<AppUsageStats>) : RecyclerView.Adapter<AppUsageStatAdapter.SummaryViewHolder>() {
    class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.app_summary_stat_time)
        val name: TextView = itemView.findViewById(R.id.app_summary_stat_name)
        val opened: TextView = itemView.findViewById(R.id.app_summary_opened)
        val percentage: PercentageBarView = itemView.findViewById(R.id.app_summary_stat_percentage)
        val icon: ImageView = itemView.findViewById(R.id.app_summary_stat_icon)
    }

    /**
     * Clamped to at least 1 so the percentage division never divides by zero, for example with an
     * empty list or with entries all under one second.
     */
    private val totalSumSecondsTime =
        max(1, usage.map { it.totalTimeInForeground.toInt() / 1000 }.sum())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.app_usage_stat_item, parent, false)

        return SummaryViewHolder(view)
    }

    override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
        val appUsageStat = usage[position]
        // Milliseconds are truncated to whole seconds. The percentage uses integer division, so 45
        // s of 180 s gives 25 and 179 s of 180 s gives 99.
        val time = appUsageStat.totalTimeInForeground.toInt() / 1000
        val percentage = (time * 100) / totalSumSecondsTime

        holder.time.text = time.formatSeconds()
        holder.name.text = appUsageStat.application.name
        // Rows whose application has isBrameRex set show no open count. Other rows use the plural
        // resource, with timesUsed as both the quantity and the format argument.
        holder.opened.text = if (appUsageStat.application.isBrameRex) "" else {
            holder.itemView.resources.getQuantityString(
                R.plurals.preferences_apps_times_opened,
                appUsageStat.timesUsed, appUsageStat.timesUsed
            )
        }
        holder.percentage.setPercentage(percentage.absoluteValue)
        Glide.with(holder.itemView.context).setImageByPackageName(holder.itemView.context, holder.icon, appUsageStat.application.packageName, appUsageStat.application.className)
    }

    override fun getItemCount(): Int = usage.size
}
