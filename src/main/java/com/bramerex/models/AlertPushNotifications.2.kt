package com.bramerex.models

/**
 * Only new-app alerts carry a packageName key; every other alert type omits it.
 */
fun AlertPushNotifications.toMap() = if (this is AlertPushNotifications.NewAppAlertPushNotification) {
    mapOf(
            "id" to id,
            "packageName" to packageName,
            "deviceId" to from,
            "kidName" to kidName,
            "deviceName" to deviceName
    )
} else {
    mapOf(
            "id" to id,
            "deviceId" to from,
            "kidName" to kidName,
            "deviceName" to deviceName
    )
}
