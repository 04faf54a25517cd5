package com.bramerex.models

/**
 * Closed set, so a when over Commands without else must list every subclass; adding one forces
 * those sites to handle it.
 */
sealed class Commands {
    data class UpdateNameVideoCommand(val id: Long, val name: String) : Commands()
    data class DeleteVideoCommand(val video: Video) : Commands()
    /**
     * Omitting kidId targets kid 1, as in ResetTimeTodayCommand and OpenAppCommand.
     */
    data class SaveEventCommand(val action: EventAction, val data: String, val kidId: Long = 1) :
        Commands()

    data class ResetTimeTodayCommand(val kidId: Long = 1) : Commands()

    data class Warning10MinutesShowedCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val warning10MinutesShowed: Boolean,
        val kid: Kid,
    ) :
        Commands()

    data class PlayOverCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
    ) :
        Commands()

    data class WarningBatteryLowCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
        val daily: TodayDailyState,
        val pause: Boolean,
        val batteryLevel: Int
    ) :
        Commands()

    data class OpenAppCommand(val app: Application, val kidId: Long = 1) : Commands()
    data class OpenAppPromotedCommand(val code: String) : Commands()
    /**
     * Carries no data, so one shared instance serves every use.
     */
    object OpenBrameRexDetailsCommand : Commands()
}
