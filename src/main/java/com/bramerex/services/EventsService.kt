/*
 * Turns one kid's stored launcher, app-launch and screen events into daily and monthly usage
 * statistics, with each public result built inside orIO together with an AlbumException. The
 * private getStat queries the events from the start of the first day to the end of the last,
 * groups them by calendar day and adds a "now" event to today's group. It also carries an app
 * still open at the end of the previous group into the next one. Each day's events are then folded
 * through the accumulators into per-app foreground milliseconds and launch counts. Empty stats are
 * added for the last 31 days that have no data, and the result is ordered newest first.
 */
package com.bramerex.services

import akme.AkmeException
import akme.extractDate
import akme.getLastDays
import akme.isSameDay
import akme.orIO
import akme.veryEarly
import akme.veryLate
import akme.zipIndex
import arrow.core.Tuple3
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import arrow.effects.fix
import com.bramerex.conversions.repository2app.toEvent
import com.bramerex.models.AppUsageStats
import com.bramerex.models.Application
import com.bramerex.models.DailyUsageStats
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import java.util.Calendar
import java.util.Date
import kotlin.math.absoluteValue

class EventsService(private val eventsQueries: EventsQueries = EventsQueries()) {

    fun getStats(kidId: Long, apps: List<Application>) = orIO(
        AkmeException.AlbumException("Error getting stats")
    ) {
        getLastMonthStat(kidId, apps)
    }

    /**
     * Adds up today's foreground milliseconds over all apps, then divides by 1000 and by 60 using
     * integer division, so 150000 ms gives 150 s and then 2 minutes. A missing stat for today
     * gives 0.
     */
    fun getUsedUpMinutesToday(kidId: Long, apps: List<Application>): IO<Int> = binding {
        val stats = getStat(kidId, Calendar.getInstance(), apps).bind()
        stats?.apps?.sumBy { it.totalTimeInForeground.toInt() }?.div(1000)?.div(60) ?: 0
    }.fix()

    fun getStat(kidId: Long, calendar: Calendar, apps: List<Application>) = orIO(
        AkmeException.AlbumException("Error getting stat")
    ) {
        // Only the day-by-day list for the last 31 days is searched, so an earlier date never
        // matches and the result is null.
        getLastMonthStat(kidId, apps).firstOrNull {
            it.calendar.isSameDay(calendar)
        }
    }

    fun getMonthStat(
        kidId: Long,
        apps: List<Application>,
        year: Int,
        month: Int
    ) = orIO(
        AkmeException.AlbumException("Error getting stat")
    ) {
        getMonth(kidId, apps, year, month)
    }

    private fun getMonth(kidId: Long, apps: List<Application>, year: Int, month: Int): List<AppUsageStats> {
        val calendarStart = Calendar.getInstance()
        // The month uses Calendar's zero-based numbering. The time of day stays at the current
        // time, but getStat widens the range to whole days anyway.
        calendarStart.set(year, month, 1)

        val calendarEnd = calendarStart.clone() as Calendar
        // Moves from day 1 to the last day of the month; for a 30-day month it adds 29 days to
        // reach day 30.
        calendarEnd.add(Calendar.DAY_OF_MONTH, calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH) - 1)

        val stat = getStat(kidId, apps, calendarStart, calendarEnd)

        // The launcher entry is added so its time is summed too. Entries are matched across days
        // by package name, and the list is ordered with the largest foreground time first.
        return (apps + Application.brameRex()).map { application ->
            val byApp = stat.flatMap { it.apps }.filter { it.application.packageName == application.packageName }
            AppUsageStats(
                application = application,
                totalTimeInForeground = byApp.sumBy { it.totalTimeInForeground.toInt() }.toLong(),
                timesUsed = byApp.sumBy { it.timesUsed }
            )
        }.sortedBy { it.totalTimeInForeground }.reversed()
    }

    private fun getLastMonthStat(kidId: Long, apps: List<Application>): List<DailyUsageStats> {
        val calendarToday = Calendar.getInstance()

        val calendarOneMonthAgo = Calendar.getInstance()
        // Goes back 31 days from now, which matches the 31 days filled in by getStat.
        calendarOneMonthAgo.add(Calendar.DAY_OF_MONTH, -31)
        return getStat(kidId, apps, calendarOneMonthAgo, calendarToday)
    }

    private fun getStat(
        kidId: Long,
        apps: List<Application>,
        calendarStart: Calendar,
        calendarEnd: Calendar
    ): List<DailyUsageStats> {
        // Key used to group events by their calendar day
        fun Tuple3<Int, Int, Int>.strDate(): String = "$a$b$c"

        val earliest = calendarStart.veryEarly()
        val latest = calendarEnd.veryLate()

        // Sets the query range to the very start and very end of the two given days.
        val events = eventsQueries.queryByTime(kidId, earliest, latest)

        return events.map {
            val event = it.toEvent()
            val time = event.time
            // Builds the grouping key from the event's date parts, so all events on one calendar
            // day fall into the same group.
            Tuple3(time.extractDate().strDate(), time, event)
        }.groupBy { (strDate, _, _) ->
            strDate
        }.map { (date, dailyEvents) ->
            val todayDate = Date().extractDate().strDate()
            val dailyEventsList = dailyEvents.map {
                it.b to it.c
            }
            (if (todayDate == date) {
                // Today's group gets a synthetic NowAction event at the current time. Both
                // accumulators treat NowAction as an end, so time for an app or launcher still
                // open is counted up to the present.
                val nowEvent = Event.now(kidId)
                (dailyEventsList + (nowEvent.time to nowEvent))
            } else {
                dailyEventsList
            }).sortedBy { it.first.time }
        }.sortedBy {
            // Puts the groups in time order by each group's earliest entry, since the groups are
            // already sorted internally.
            it[0].first
        }.let { sessions ->
            sessions.zipIndex().map { pair ->
                val sessionLogs = pair.first
                // The previous group in the sorted list, which is not always the previous calendar
                // day when days have no events.
                val prevLogs = sessions.getOrNull(pair.second - 1)

                var list = sessionLogs

                // An app still open at the end of the previous day continues from the start of this day
                if (prevLogs != null) {
                    val revPrevLogs = prevLogs.reversed()

                    // The list is reversed, so this finds the most recent LaunchAppAction of the
                    // previous group; the result is -1 if there is none.
                    val resumeIndex = revPrevLogs
                        .map { (_, event) ->
                            event.actionType
                        }.indexOf(EventAction.LaunchAppAction)

                    val resumeTuple = revPrevLogs.getOrNull(resumeIndex)

                    // True only when at least one event follows that launch and none of those
                    // later events ends the app. If the launch is the group's last event (index 0)
                    // or no launch exists (-1), this is false.
                    val cantCloseBeforeResumeAndAfterItWasOpened =
                        resumeIndex > 0 && revPrevLogs.subList(0, resumeIndex).all { !EventAction.eventForFinishApp(it.second.actionType) }

                    if (cantCloseBeforeResumeAndAfterItWasOpened && resumeTuple != null) {
                        val resumeAppDate = sessionLogs.firstOrNull()?.first
                        if (resumeAppDate != null) {
                            val calendar = Calendar.getInstance()
                            calendar.time = resumeAppDate
                            calendar.veryEarly()
                            // Puts a copy of the resumed launch event at the front of the day,
                            // timed at the day's first entry. Because it is a LaunchAppAction, it
                            // also counts as one more use of that app on this day.
                            val fakeSessionBegin = listOf(
                                calendar.time to resumeTuple.second.copy(time = resumeAppDate)
                            )
                            list = fakeSessionBegin + list
                        }
                    }
                }
                list
            }
        }.mapNotNull { logs ->
            val element = logs.firstOrNull()
            if (element != null) {
                val date = element.first

                // Launcher time runs from each ResumeLauncherAction until the next launch,
                // preferences, screen-off, destroy or now event.
                val launcherApp = logs.fold(AccApplication(), accAppLauncher())

                val launcherAppStat = AppUsageStats(
                    application = Application.brameRex(),
                    totalTimeInForeground = launcherApp.millis,
                    timesUsed = launcherApp.timesUsed
                )

                val usageStats = apps.map { application ->
                    val app = logs.fold(AccApplication(), accAppUsageStats(application.componentNameString()))

                    AppUsageStats(
                        application = application,
                        totalTimeInForeground = app.millis,
                        timesUsed = app.timesUsed
                    )
                }

                val calendar = Calendar.getInstance()
                calendar.time = date

                DailyUsageStats(
                    calendar = calendar,
                    apps = (usageStats + launcherAppStat)
                        .filter {
                            // Drops entries with one second or less of foreground time.
                            it.totalTimeInForeground > 1000
                        }
                        .sortedBy {
                            it.totalTimeInForeground
                        }.reversed()
                )
            } else {
                null
            }
        }.let { dataPoints ->
            val dataPointsDates = dataPoints.map {
                it.calendar
            }
            // Adds an empty stat for each of the last 31 days that has no data point, so every
            // such day shows up even with no events.
            val emptyDataPoints = 31.getLastDays().filter {
                !dataPointsDates.any { dataPointDate -> dataPointDate.isSameDay(it) }
            }.map {
                DailyUsageStats(
                    calendar = it,
                    apps = listOf()
                )
            }

            (dataPoints + emptyDataPoints).sortedBy { it.calendar }.reversed()
        }
    }

    /**
     * Times one component by folding over a day's events. For example, a matching launch at 10:00
     * sets lastDateOn, and a screen-off at 10:05 adds 300000 ms and clears lastDateOn.
     */
    private fun accAppUsageStats(searchingComponent: String): (AccApplication, Pair<Date, Event>) -> AccApplication =
        { acc: AccApplication, pair: Pair<Date, Event> ->
            val event = pair.second
            when {
                event.actionType == EventAction.LaunchAppAction && event.data == searchingComponent -> acc.copy(
                    lastComponent = event.data,
                    lastDateOn = event.time,
                    timesUsed = acc.timesUsed + 1,
                    appWasOpened = true
                )
                // A launch of any other app only clears appWasOpened. lastDateOn stays set, so
                // timing goes on until a screen-off, launcher resume or now event.
                event.actionType == EventAction.LaunchAppAction -> acc.copy(
                    appWasOpened = false
                )
                // When the screen turns back on, timing restarts only if this component was the
                // last one launched and is still flagged open.
                event.actionType == EventAction.TurnOnScreenAction && searchingComponent == acc.lastComponent ->
                    acc.copy(
                        lastComponent = acc.lastComponent,
                        lastDateOn = if (acc.appWasOpened) event.time else null
                    )
                // absoluteValue keeps the added duration positive even if the events are out of
                // order.
                event.actionType == EventAction.TurnOffScreenAction -> acc.copy(
                    lastDateOn = null,
                    millis = acc.millis + (acc.lastDateOn?.let { (event.time.time - acc.lastDateOn.time).absoluteValue }
                        ?: 0L)
                )
                event.actionType == EventAction.ResumeLauncherAction || event.actionType == EventAction.NowAction -> acc.copy(
                    lastDateOn = null,
                    millis = acc.millis + (acc.lastDateOn?.let { (event.time.time - acc.lastDateOn.time).absoluteValue }
                        ?: 0L),
                    appWasOpened = false
                )
                else -> acc
            }
        }

    private fun accAppLauncher(): (AccApplication, Pair<Date, Event>) -> AccApplication =
        { acc: AccApplication, pair: Pair<Date, Event> ->
            val event = pair.second
            when (event.actionType) {
                EventAction.ResumeLauncherAction -> acc.copy(
                    lastDateOn = event.time,
                    appWasOpened = true
                )
                EventAction.LaunchAppAction,
                EventAction.LaunchKidPreferencesAction,
                EventAction.TurnOffScreenAction,
                EventAction.DestroyLauncherAction,
                EventAction.NowAction -> acc.copy(
                    lastDateOn = null,
                    millis = acc.millis + (acc.lastDateOn?.let { (event.time.time - acc.lastDateOn.time).absoluteValue }
                        ?: 0L),
                    appWasOpened = false
                )
                else -> acc
            }
        }

    /**
     * Running state carried through a fold: the last component launched, when the current timed
     * stretch began, the time gathered so far, the number of launches, and whether the tracked
     * item is still open.
     */
    data class AccApplication(
        val lastComponent: String? = null,
        val lastDateOn: Date? = null,
        val millis: Long = 0,
        val timesUsed: Int = 0,
        val appWasOpened: Boolean = false
    )
}
