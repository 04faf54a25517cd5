package com.bramerex.models

// The nested command types, each a small value holder or a singleton that carries the data
// for one command.
sealed class Commands {

    /**
     * Commands is sealed, so a when over it with no else must cover every subtype; adding one
     * breaks such whens until it is handled. Data-class commands with equal fields compare equal.
     */
    data class UpdateAppPromotedCommand(
        val code: String,
        val status: AppPromotedStatus
    ) : Commands()

    object ShowAllAppsPromoted : Commands()

    data class LaunchAppOnGooglePlayCommand(
        val packageName: String
    ) : Commands()

    object LoadPixelInfoCommand : Commands()

    data class GetPixelGameCommand(
        val filename: String
    ) : Commands()

    data class LoadJsonCommand(
        val filename: String
    ) : Commands()

    data class ClearGameCommand(
        val filename: String
    ) : Commands()

    data class SaveGameCommand(
        val filename: String,
        val pixelGame: PixelGame
    ) : Commands()

    /**
     * A command built without a kidId uses 1.
     */
    data class GetTodayDailyCommand(
        val kidId: Long = 1
    ) : Commands()

    data class FirebaseUpdateNotificationCommand(
        val androidId: String
    ) : Commands()

    data class FirebaseNewTokenCommand(
        val androidId: String,
        val token: String
    ) : Commands()

    data class FirebaseUpdateKidCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
        val isKillingApps: Boolean,
        val isMyAppLauncherDefault: Boolean,
        val checkUsageStatsPermission: Boolean,
        val checkDrawOverlayPermission: Boolean
    ) : Commands()
}
