/*
 * Turns a push message's string key-value data into one of a closed set of notification types,
 * each tagged with a string id. apply reads the "id" entry, and for add_time and pause it also
 * needs the "time" or "restingTime" entry. An unmatched id, or one missing its extra entry,
 * becomes UnknownPushNotification.
 */
package com.bramerex.models

sealed class PushNotifications(open val id: String) {
    object RefreshPushNotification: PushNotifications("refresh")
    data class AddTimePushNotification(val time: Int, override val id: String = "add_time"): PushNotifications(id)
    data class PausePushNotification(val restingTime: RestingTime): PushNotifications("pause")
    object ResumePushNotification: PushNotifications("resume")
    object RestrictAccessPushNotification: PushNotifications("restrict_access")
    object FullAccessPushNotification: PushNotifications("full_access")
    object UnknownPushNotification: PushNotifications("unknown")

    companion object {
        /**
         * These are keys looked up in the incoming data map, not notification ids.
         */
        private const val id = "id"
        private const val time = "time"
        private const val restingTime = "restingTime"

        fun apply(data: Map<String, String>): PushNotifications {
            return when {
                (data[id] == RefreshPushNotification.id) -> RefreshPushNotification
                (data[id] == "add_time") && (data.containsKey(time)) && (data[time] != null) -> {
                    // parseInt throws NumberFormatException on a non-numeric value such as "ten",
                    // and apply does not catch it.
                    val minutes = Integer.parseInt(data[time]!!)
                    AddTimePushNotification(minutes)
                }
                (data[id] == "pause") && (data.containsKey(
                        restingTime
                )) && (data[restingTime] != null) -> {
                    // Parsing the resting-time string is left entirely to RestingTime.apply.
                    val time = RestingTime.apply(data[restingTime]!!)
                    PausePushNotification(time)
                }
                (data[id] == ResumePushNotification.id) -> ResumePushNotification
                (data[id] == RestrictAccessPushNotification.id) -> RestrictAccessPushNotification
                (data[id] == FullAccessPushNotification.id) -> FullAccessPushNotification
                else -> UnknownPushNotification
            }
        }
    }
}
