package com.bramerex.models

import java.util.Calendar

// Commands passed to the models: each nested type carries the arguments for one kind of
// load, reload or update request.
sealed class Commands {
    data class DeleteTemplatePaintCommand(val templatePaint: TemplatePaint): Commands()
    object LoadKidCommand: Commands()
    data class LoadKidAndSaveNameCommand(val name: String): Commands()
    /**
     * Every kidId defaults to 1, so a command built without one targets kid 1. Force has no
     * default.
     */
    data class LoadTodayStateCommand(val kidId: Long = 1, val force: Boolean): Commands()
    data class ReloadTimeStateCommand(val kidId: Long = 1): Commands()
    data class TodayDailyAddTimeLimitCommand(val kidId: Long = 1, val time: Int): Commands()
    data class TodayDailyNoLimitCommand(val kidId: Long = 1, val noLimit: Boolean): Commands()
    data class LoadSummaryCommand(val kidId: Long = 1): Commands()
    data class LoadSummaryMonthCommand(val kidId: Long = 1, val year: Int, val month: Int): Commands()
    /**
     * Calendar is mutable, so changing it after construction changes this command's equals and
     * hashCode.
     */
    data class LoadSummaryDayCommand(val kidId: Long = 1, val calendar: Calendar): Commands()
    data class LoadEventsDayCommand(val kidId: Long = 1, val calendar: Calendar): Commands()
    /**
     * Without an argument, three photos are requested.
     */
    data class LoadPhotosFromDeviceCommand(val count: Int = 3): Commands()
    data class LoadAppPromotedCommand(val code: String): Commands()
}
