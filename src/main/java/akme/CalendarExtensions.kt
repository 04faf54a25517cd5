/*
 * Extension helpers for Calendar and Date that compare against the current day, build localized
 * day and month labels from string resources, give day-boundary timestamps and format fixed
 * patterns. isToday, isYesterday and is2DayAgo all go through isDay, which shifts a fresh "now"
 * calendar and compares it with isSameDay. The label functions build on each other:
 * toDateCompleteString joins getDayOfWeekString with getDayAndMonthString, which in turn uses
 * getMonthString. veryEarly and veryLate change their receiver, and the two top-level formatters
 * are shared by every call.
 */
package akme

import android.content.res.Resources
import arrow.core.Tuple3
import com.bramerex.R
import com.bramerex.models.DayOfWeek
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date

fun Date.toCalendar(): Calendar {
    return Calendar.getInstance().apply { time = this@toCalendar }
}

/**
 * Only the year, month and day fields are compared, so the time of day is ignored and each
 * calendar is read in its own time zone.
 */
fun Calendar.isSameDay(other: Calendar): Boolean {
    return this.get(DAY_OF_MONTH) == other.get(DAY_OF_MONTH)
            && this.get(MONTH) == other.get(MONTH)
            && this.get(YEAR) == other.get(YEAR)
}

fun Calendar.isToday(): Boolean {
    return this.isDay(0)
}

fun Calendar.isYesterday(): Boolean {
    return this.isDay(-1)
}

fun Calendar.is2DayAgo(): Boolean {
    return this.isDay(-2)
}

/**
 * add rolls across month and year ends, so an offset of -1 on the first of a month compares
 * against the last day of the month before.
 */
fun Calendar.isDay(offset: Int) = with(Calendar.getInstance()) {
    time = Date()
    add(DAY_OF_MONTH, offset)
    this@isDay.isSameDay(this)
}

fun Calendar.getDayAndMonthString(resources: Resources) = get(DAY_OF_MONTH).toString() + " " + getMonthString(resources)

fun Calendar.getMonthAndYearString(resources: Resources) = getMonthString(resources) + " / " + get(YEAR)

/**
 * Calendar.MONTH counts from zero, so 0 means January and falls to else, as does any value outside
 * 1 to 11.
 */
fun Calendar.getMonthString(resources: Resources) = when (get(MONTH)) {
    1 -> resources.getString(R.string.february)
    2 -> resources.getString(R.string.march)
    3 -> resources.getString(R.string.april)
    4 -> resources.getString(R.string.may)
    5 -> resources.getString(R.string.june)
    6 -> resources.getString(R.string.july)
    7 -> resources.getString(R.string.august)
    8 -> resources.getString(R.string.september)
    9 -> resources.getString(R.string.october)
    10 -> resources.getString(R.string.november)
    11 -> resources.getString(R.string.december)
    else -> resources.getString(R.string.january)
}

// optionally truncates the day name to at most `limit` characters
fun Calendar.getDayOfWeekString(resources: Resources, limit: Int? = null): String {
    val day = when (get(Calendar.DAY_OF_WEEK)) {
        Calendar.SUNDAY -> resources.getString(R.string.sunday)
        Calendar.MONDAY -> resources.getString(R.string.monday)
        Calendar.TUESDAY -> resources.getString(R.string.tuesday)
        Calendar.WEDNESDAY -> resources.getString(R.string.wednesday)
        Calendar.THURSDAY -> resources.getString(R.string.thursday)
        Calendar.FRIDAY -> resources.getString(R.string.friday)
        Calendar.SATURDAY -> resources.getString(R.string.saturday)
        else -> resources.getString(R.string.monday)
    }
    // With limit 3, "Monday" becomes "Mon". A limit longer than the name keeps the whole name.
    // limit must not be negative, since substring would throw.
    return limit?.let { day.substring(0, Math.min(it, day.length)) } ?: day
}

/**
 * Changes the receiver in place, so the caller's calendar is left at midnight. Returns the epoch
 * milliseconds of that instant.
 */
fun Calendar.veryEarly(): Long {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return timeInMillis
}

/**
 * Like veryEarly but sets the last millisecond of the day, so the two values bound one day
 * inclusively.
 */
fun Calendar.veryLate(): Long {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
    return timeInMillis
}

//returns calendars from today back to the given number of days ago
fun Int.getLastDays(): List<Calendar> {
    // The range 0..this is inclusive, so 3 gives four calendars (today and 1, 2 and 3 days back),
    // each keeping the current time of day. A negative receiver gives an empty list.
    return (0..this).toList().map { Calendar.getInstance().apply { add(DAY_OF_MONTH, -it) }}
}

fun Calendar.toDateCompleteString(resources: Resources): String {
    return getDayOfWeekString(resources) + ", " + getDayAndMonthString(resources)
}

/**
 * The year, month and day are written with no separators, so these keys sort by date when compared
 * as strings.
 */
val dateFormat = SimpleDateFormat("yyyyMMdd")
fun Date.toKey(): String = dateFormat.format(this.time)

val dt = SimpleDateFormat("HH:mm:ss")
fun Date.formatTimeString(): String = dt.format(this.time)

/**
 * The month in the tuple counts from zero, as in Calendar.MONTH.
 */
fun Date.extractDate(): Tuple3<Int, Int, Int> {
    with(Calendar.getInstance()) {
        time = this@extractDate
        return Tuple3(get(YEAR), get(MONTH), get(DAY_OF_MONTH))
    }
}

fun Date.extractHour(): Tuple3<Int, Int, Int> {
    with(Calendar.getInstance()) {
        time = this@extractHour
        return Tuple3(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE), get(Calendar.SECOND))
    }
}

/**
 * Passes the raw Calendar constant, where Sunday is 1 and Saturday is 7.
 */
fun Date.getDayOfWeek(): DayOfWeek {
    with(Calendar.getInstance()) {
        time = this@getDayOfWeek
        return DayOfWeek.get(get(Calendar.DAY_OF_WEEK))
    }
}
