/*
 * Holds one day's play limits for a kid, plus the play status derived from them. create works out
 * the effective limits from the kid's play limits and the daily record, builds the state, then
 * calls update so the status matches the minutes already used. Later calls to update with new
 * totals recompute the state, the percentage and the minutes left before bed time. A limit of 0
 * means that limit is off.
 */
package com.bramerex.models

import akme.Akme
import akme.extractDate
import akme.getMinuteOfDayNow
import java.util.Date

data class TodayDailyState(
    val year: Int,
    val month: Int,
    val day: Int,
    val noLimit: Boolean,
    val playTimeStart: Int,
    val playTimeLimit: Int,
    val bedTimeAlarm: Int,
    var usedUpMinutes: Int,
    var playState: PlayState,
    var playPercent: Int,
    var minutesToBedTime: Int,
    var warning10MinutesShowed: Boolean
) : State {

    fun update(_usedUpMinutes: Int) {

        val actualMinuteOfDay = Akme.getMinuteOfDayNow()

        usedUpMinutes = _usedUpMinutes

        // Bed time is checked before the play limit. A zero alarm or a zero limit turns that check
        // off.
        if(bedTimeAlarm > 0 && actualMinuteOfDay > bedTimeAlarm) {
            playState = PlayState.BedTime
        } else if (playTimeLimit > 0 && _usedUpMinutes >= playTimeLimit){
            playState = PlayState.PlayOver
        } else if(playTimeLimit > 0) {
            // This is integer division. For example, 5 of 60 minutes gives 8 (Starting) and 50 of
            // 60 gives 83 (Finishing). With no limit and bed time not yet reached, the state and
            // the percentage keep their earlier values.
            playPercent = _usedUpMinutes * 100 / playTimeLimit
            playState =
                if(playPercent <= 10)
                    PlayState.Starting
                else
                    if (playPercent > 80) PlayState.Finishing
                    else PlayState.Normal
        }

        // This goes negative once the bed time has passed.
        minutesToBedTime = if(bedTimeAlarm == 0){ 0 } else bedTimeAlarm - Akme.getMinuteOfDayNow()

    }

    fun isToday(): Boolean {
        val today = Date().extractDate()
        return year == today.a && month == today.b && day == today.c
    }

    companion object {
        fun create(kid: Kid, daily: Daily, usedUpMinutes: Int = 0): TodayDailyState {
            val playLimits = kid.getPlayLimits()
            // The daily extra minutes are added to the kid's limit. A noLimit day or missing play
            // limits give 0.
            val _playTimeLimit: Int =
               if(daily.noLimit || playLimits == null || playLimits.playTimeLimit == 0) 0 else playLimits.playTimeLimit + daily.minutesAdded
            val _bedTimeAlarm: Int =
                if(daily.noLimit || playLimits == null || playLimits.bedTimeAlarm == 0)
                    0
                else
                    minOf(playLimits.bedTimeAlarm + daily.minutesAdded, 1440)
            val _minutesToBedTime: Int = if(_bedTimeAlarm == 0) 0 else _bedTimeAlarm - Akme.getMinuteOfDayNow()

            val dailyState = TodayDailyState(
                daily.year, daily.month, daily.day,
                daily.noLimit, daily.playTimeStart, _playTimeLimit, _bedTimeAlarm,
                usedUpMinutes,
                if(_playTimeLimit > 0 ) PlayState.Starting else PlayState.Normal, 0,
                _minutesToBedTime,
                daily.warning10MinutesShowed
            )
            dailyState.update(usedUpMinutes)
            return dailyState
        }
    }
}
