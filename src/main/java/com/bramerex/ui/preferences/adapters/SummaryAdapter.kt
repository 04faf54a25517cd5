/*
 * Fills a RecyclerView with one row per DailyUsageStats entry: the day of month, a weekday label,
 * the day's summed foreground time in an HourView and icons for its first three apps.
 * SummaryViewHolder looks up the views once, and onBindViewHolder rewrites each of them on every
 * bind, so a recycled row keeps nothing from an earlier day. Clicking a row passes the day to
 * onClick only when its total is positive.
 */
package com.bramerex.ui.preferences.adapters

import akme.getDayOfWeekString
import akme.setImageByPackageName
import akme.toast
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.data.k
import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Application
import com.bramerex.models.DailyUsageStats
import com.bramerex.ui.commons.widgets.HourView
import java.util.Calendar

class SummaryAdapter(val usage: List<DailyUsageStats>,
                     val onClick: (DailyUsageStats) -> Unit) : RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder>() {

    class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayWeek = itemView.findViewById<TextView>(R.id.summary_stats_day_week)
        val dayMonth = itemView.findViewById<TextView>(R.id.summary_stats_day_month)
        val hour = itemView.findViewById<HourView>(R.id.summary_stats_hour)
        val appOne = itemView.findViewById<ImageView>(R.id.summary_stats_app_1)
        val appTwo = itemView.findViewById<ImageView>(R.id.summary_stats_app_2)
        val appThree = itemView.findViewById<ImageView>(R.id.summary_stats_app_3)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SummaryViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.usage_stats_item, parent, false))

    override fun getItemCount() = usage.size

    override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
        // Some loads the app's icon through Glide by package and class name. None clears the
        // image, because a recycled holder would otherwise still show an icon from an earlier day.
        fun setAppIcon(imageView: ImageView, app: Option<Application>) {
            when (app) {
                is Some -> app.t.run {
                    Glide.with(holder.itemView.context)
                        .setImageByPackageName(holder.itemView.context, imageView, packageName, className)
                }
                is None -> imageView.setImageBitmap(null)
            }
        }
        val day = usage[position]
        val dayMonth = day.calendar[Calendar.DAY_OF_MONTH].toString()
        val dayWeek = day.calendar.getDayOfWeekString(holder.itemView.resources, 3)
        // Each app's foreground time is converted to Int and added up, then the sum is divided by
        // 1000 with integer division. For example, 90000 and 30500 give 120500, which becomes 120.
        // Any total under 1000 becomes 0.
        val dayUsage = day.apps.k().fold(0) {timeSum, tempApp -> timeSum + tempApp.totalTimeInForeground.toInt()} / 1000

        holder.run {
            this.dayMonth.text = dayMonth
            this.dayWeek.text = dayWeek
            hour.setTime(dayUsage)
            // A day whose total comes out as 0 shows a toast instead of calling onClick.
            itemView.setOnClickListener { if(dayUsage > 0) onClick(day) else holder.itemView.context.toast(R.string.preferences_summary_no_data) }

            // getOrNull returns null when the day has fewer than three apps, so the empty slots
            // get None and are cleared.
            setAppIcon(appOne, Option.fromNullable(day.apps.getOrNull(0)?.application))
            setAppIcon(appTwo, Option.fromNullable(day.apps.getOrNull(1)?.application))
            setAppIcon(appThree, Option.fromNullable(day.apps.getOrNull(2)?.application))
        }
    }
}
