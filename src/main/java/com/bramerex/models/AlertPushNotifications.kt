/*
 * Converts between a flat string-keyed map and a sealed family of alert types. The map's "id"
 * value picks the subtype. apply reads a map into an instance and returns
 * UnknownAlertPushNotification when the tag is unrecognised or a required value is missing or
 * null. toMap writes an instance back under the same keys, so its output can be passed to apply
 * again.
 */
package com.bramerex.models

/**
 * id holds the type tag taken from the companion's private constants; the other properties are
 * open so each data subclass can override them with its constructor parameters.
 */
sealed class AlertPushNotifications(val id: String, open val from: String, open val kidName: String, open val deviceName: String) {
    data class TurnOnAlertPushNotification(override val from: String, override val kidName: String, override val deviceName: String) :
        AlertPushNotifications(turnOn, from, kidName, deviceName)

    data class TurnOffAlertPushNotification(override val from: String, override val kidName: String, override val deviceName: String) :
        AlertPushNotifications(turnOff, from, kidName, deviceName)

    data class Warning10MinutesAlertPushNotification(
        override val from: String, override val kidName: String, override val deviceName: String
    ) : AlertPushNotifications(warning10Minutes, from, kidName, deviceName)

    data class PlayOverAlertPushNotification(override val from: String, override val kidName: String, override val deviceName: String) :
        AlertPushNotifications(playOver, from, kidName, deviceName)

    data class BatteryLowPushNotification(override val from: String, override val kidName: String, override val deviceName: String) :
        AlertPushNotifications(batteryLow, from, kidName, deviceName)

    data class NewAppAlertPushNotification(
        override val from: String, override val kidName: String, val packageName: String, override val deviceName: String
    ) : AlertPushNotifications(newApp, from, kidName, deviceName)

    /**
     * Single fallback instance whose id is "unknown"; apply never builds it from map values.
     */
    object UnknownAlertPushNotification : AlertPushNotifications(unknown, "", "", "")

    companion object {
        /**
         * Map keys used by apply; toMap repeats these strings as literals, so renaming one here
         * means changing toMap too. Note the sender is stored under "deviceId", not "from".
         */
        const val id = "id"
        const val from = "deviceId"
        const val kidName = "kidName"
        const val packageName = "packageName"
        const val deviceName = "deviceName"

        private const val turnOn = "turn_on"
        private const val turnOff = "turn_off"
        private const val warning10Minutes = "warning_10_minutes"
        private const val newApp = "new_app"
        private const val unknown = "unknown"
        private const val playOver = "play_over"
        private const val batteryLow = "battery_low"

        /**
         * Cases are tried top to bottom. A known tag with a missing required value falls through
         * to the unknown case; for example {id: "turn_on", kidName: "A", deviceName: "B"} without
         * "deviceId" yields UnknownAlertPushNotification. The !! assertions rely on requiredData
         * having already confirmed those values are non-null.
         */
        fun apply(data: Map<String, String?>): AlertPushNotifications = when {
            data[id] == turnOn && requiredData(data) -> {
                TurnOnAlertPushNotification(data[from]!!, data[kidName]!!, data[deviceName]!!)
            }

            data[id] == turnOff && requiredData(data) -> {
                TurnOffAlertPushNotification(data[from]!!, data[kidName]!!, data[deviceName]!!)
            }

            data[id] == warning10Minutes && requiredData(data) -> {
                Warning10MinutesAlertPushNotification(data[from]!!, data[kidName]!!, data[deviceName]!!)
            }

            data[id] == playOver && requiredData(data) -> {
                PlayOverAlertPushNotification(data[from]!!, data[kidName]!!, data[deviceName]!!)
            }

            data[id] == batteryLow && requiredData(data) -> {
                BatteryLowPushNotification(data[from]!!, data[kidName]!!, data[deviceName]!!)
            }

            // Only the new_app case also needs a non-null packageName.
            data[id] == newApp && data.containsKey(packageName) && data[packageName] != null && requiredData(data) -> {
                NewAppAlertPushNotification(data[from]!!, data[kidName]!!, data[packageName]!!, data[deviceName]!!)
            }

            else -> UnknownAlertPushNotification
        }

        /*
        The kid name, device name and sending device id must all be present and non-null.
         */
        private fun requiredData(data: Map<String, String?>): Boolean =
            data.containsKey(kidName) && data[kidName] != null && data.containsKey(deviceName)
                    && data[deviceName] != null && data.containsKey(from) && data[from] != null
    }
}

/**
 * Inverse of apply. An unknown instance maps to id "unknown", which apply turns back into
 * UnknownAlertPushNotification.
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
    // All remaining subtypes carry only the three shared values, so four keys cover them.
    mapOf(
            "id" to id,
            "deviceId" to from,
            "kidName" to kidName,
            "deviceName" to deviceName
    )
}
