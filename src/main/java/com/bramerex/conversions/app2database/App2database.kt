package com.bramerex.conversions.app2database

import akme.fillZero
import akme.formatTimeString
import android.os.Build
import com.bramerex.models.DailyDatabase
import com.bramerex.models.Kid
import com.bramerex.models.KidDatabase
import com.bramerex.models.KidSex
import com.bramerex.models.PlayLimits
import com.bramerex.models.PlayLimitsDatabase
import com.bramerex.models.TodayDailyState
import java.util.Date

/**
 * modelDevice always comes from the device running this code, not from the Kid. The four launcher
 * and permission flags come from the caller.
 */
fun Kid.toKidDatabase(
    isKillingApps: Boolean,
    isDefaultLauncher: Boolean,
    checkUsageStatsPermission: Boolean,
    checkDrawOverlayPermission: Boolean,
): KidDatabase = KidDatabase(
    name = name,
    modelDevice = Build.MODEL,
    color = color,
    sex = sex.id,
    age = age,
    killingApps = isKillingApps,
    defaultLauncher = isDefaultLauncher,
    checkUsageStatsPermission = checkUsageStatsPermission,
    checkDrawOverlayPermission = checkDrawOverlayPermission,
    showPhotos = showPhotos,
    showVideos = showVideos,
    hideOnlineApps = hideOnlineApps,
    setDaysIndividually = setDaysIndividually,
    playLimits = playLimits.map { it.toPlayLimitsDatabase() }
)

fun PlayLimits.toPlayLimitsDatabase(): PlayLimitsDatabase = PlayLimitsDatabase(
    playTimeLimit = playTimeLimit,
    bedTimeAlarm = bedTimeAlarm
)

/**
 * The reverse mapping drops modelDevice and the launcher and permission flags, so they do not
 * survive a round trip.
 */
fun KidDatabase.toKid(): Kid = Kid(
    name = name,
    color = color,
    sex = KidSex.toSex(sex),
    age = age,
    showPhotos = showPhotos,
    showVideos = showVideos,
    hideOnlineApps = hideOnlineApps,
    setDaysIndividually = setDaysIndividually,
    playLimits = playLimits.map { it.toPlayLimits() }
)

fun PlayLimitsDatabase.toPlayLimits(): PlayLimits = PlayLimits(
    playTimeLimit = playTimeLimit,
    bedTimeAlarm = bedTimeAlarm
)

/**
 * lastUpdate records the moment of conversion. month is taken as zero-based, so 1 is added before
 * it goes into the date key.
 */
fun TodayDailyState.toDailyDatabase(pause: Boolean): DailyDatabase = DailyDatabase(
    lastUpdate = Date().formatTimeString(),
    playTimeStart = playTimeStart,
    playTimeLimit = playTimeLimit,
    bedTimeAlarm = bedTimeAlarm,
    usedUpMinutes = usedUpMinutes,
    playState = playState.id,
    playPercent = playPercent,
    minutesToBedTime = minutesToBedTime,
    warning10MinutesShowed = warning10MinutesShowed,
    pause = pause,
    day = "$year${(month + 1).fillZero()}${day.fillZero()}"
)
