/*
 * Builds per-day app usage summaries for roughly the last month from Android's UsageStatsManager
 * and exposes them as IO values built by orIO, which carry an AlbumException when the work fails.
 * getStat and getStats both rebuild the whole month through getLastMonthStat, and
 * getUsedUpMinutesToday binds getStat for the current day. Below Lollipop the query is skipped, so
 * getStat gives null and getStats an empty list.
 */
package com.bramerex.services

import akme.Akme
import akme.AkmeException
import akme.extractDate
import akme.getLastDays
import akme.isSameDay
import akme.orIO
import akme.upperOrEqualToLollipop
import akme.veryEarly
import akme.veryLate

import android.app.usage.UsageStatsManager
import android.content.Context

import arrow.core.None
import arrow.core.Option
import arrow.core.Tuple3
import arrow.data.k
import arrow.effects.extensions.io.monad.binding

import com.bramerex.conversions.android2app.toAppUsageStats
import com.bramerex.models.Application
import com.bramerex.models.DailyUsageStats

import java.util.Calendar
import java.util.Date

@Deprecated(message = "User EventsService")
interface UsageStatsManagerService {

    val context: Context?

    fun getStat(calendar: Calendar, apps: List<Application>) = orIO(AkmeException.AlbumException("Error getting stat")) {
        if (Akme.upperOrEqualToLollipop())
            // The whole month is rebuilt on each call, and the first day that matches calendar is
            // returned, or null if none matches.
            getUsageStatsManager().let { getLastMonthStat(it, apps).find { it.calendar.isSameDay(calendar) } }
        else null
    }

    fun getStats(apps: List<Application>) = orIO(AkmeException.AlbumException("Error getting stats")) {
        if (Akme.upperOrEqualToLollipop())
            getUsageStatsManager().let { getLastMonthStat(it, apps) }
        else emptyList()
    }

    fun getUsedUpMinutesToday(apps: List<Application>) = binding {
        val stat = !getStat(Calendar.getInstance(), apps)
        // Foreground milliseconds are summed as Int, then divided by 1000 and by 60 with integer
        // division, so 150000 ms becomes 150 s and then 2 minutes; a null stat gives 0.
        val today = stat?.apps?.sumBy { it.totalTimeInForeground.toInt() }
        (today?.div(1000))?.div(60)
            ?: 0
    }

    /**
     * The safe cast yields null when context is null or the service is not a UsageStatsManager.
     */
    private fun getUsageStatsManager() = context?.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager

    private fun getLastMonthStat(usageStatsManager: UsageStatsManager?, apps: List<Application>): List<DailyUsageStats> {
        // Usage of the brameRex application is counted alongside the given apps.
        val allApps = apps + Application.brameRex()
        val today = Calendar.getInstance()
        val aMonthAgo = Calendar.getInstance().apply { add(Calendar.DATE, -31) }
        val earlyMorning = aMonthAgo.veryEarly()
        val lateNight = today.veryLate()
        // Without a manager no query runs, and every day falls through to the empty entries below.
        val usageStats = usageStatsManager?.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, earlyMorning, lateNight) ?: emptyList()

        val usageStatsByDay = usageStats.k()
                .mapFilter {
                    // Stats whose package is not in allApps are dropped here.
                    Option.fromNullable(allApps.find { app -> app.packageName == it.packageName })
                        .map { _ ->
                            val when_ = Date(it.lastTimeUsed)
                            val dateParts = when_.extractDate()
                            // Key identifying the calendar day of the last use
                            val dateVal = "" + dateParts.a + dateParts.b + dateParts.c
                            Tuple3(dateVal, when_, it)
                        }
                }
                .groupBy { it.a }
                .toList()
                .map { it.second.firstOrNull()?.let { date ->
                    DailyUsageStats(Calendar.getInstance().apply { time = date.b }, it.second.k().mapFilter { app ->
                        if (app.c.totalTimeInForeground > 1000)
                            // Only apps with more than 1000 ms in the foreground are kept, and
                            // each day lists them from longest to shortest use.
                            Option.fromNullable(allApps.find { value -> value.packageName == app.c.packageName })
                                .map { app.c.toAppUsageStats(it) }
                        else None
                    }.sortedBy { it.totalTimeInForeground }.reversed())
                }}

        val daysWithApps = usageStatsByDay.filterNotNull()
            .map { it.calendar }

        // Days with no kept entry still get an empty DailyUsageStats, so gaps in usage do not
        // leave missing days.
        val daysWithoutApps = 31.getLastDays().filter { day -> daysWithApps.none { it.isSameDay(day) } }.map { DailyUsageStats(it, emptyList()) }

        // Days are ordered newest first.
        return (usageStatsByDay.filterNotNull() + daysWithoutApps).sortedBy { it.calendar }.reversed()
    }
}
