package com.bramerex.models

/**
 * Sealed, so every command is declared here and a when over Commands can be exhaustive; adding a
 * subclass forces each such when to handle it.
 */
sealed class Commands {

    data class FirebaseUpdateBatteryCommand(val canUseRemote : Boolean, val androidId: String, val batteryLevel : Int) : Commands()

    data class FirebaseUpdateDailyCommand(val canUseRemote : Boolean, val androidId: String, val today : TodayDailyState, val pause : Boolean) : Commands()

    data class FirebaseScreenCommand(val canUseRemote : Boolean, val androidId: String, val screen : Boolean) : Commands()

    data class FirebaseUpdateAppsCommand(val canUseRemote : Boolean, val androidId: String, val name : String) : Commands()

    data class GetNotificationKeysCommand(val androidId: String, val devices: List<String>) : Commands()

    /**
     * devices is a Set, so a repeated device is held once, unlike the List in
     * GetNotificationKeysCommand.
     */
    data class SendPushCommand(val canUseRemote : Boolean, val devices: Set<String>, val push: AlertPushNotifications) : Commands()

    data class LoadParentModelDevicesCommand(val androidId: String) : Commands()

    //Save app command

    data class SaveAppCommand(val app: Application) : Commands()

    data class DeleteAppCommand(val app: Application) : Commands()

}
