/*
 * Defines three promoted-app statuses, each tied to a string code, and maps a stored code back to
 * its status.
 */
package com.bramerex.models

sealed class AppPromotedStatus(val code: String) {
    object AppPromotedVisible : AppPromotedStatus("visible")
    object AppPromotedInstalled : AppPromotedStatus("installed")
    object AppPromotedHidden : AppPromotedStatus("hidden")

    companion object {
        /**
         * Any unknown or empty code falls back to AppPromotedVisible.
         */
        fun apply(status: String) = when (status) {
            AppPromotedHidden.code -> AppPromotedHidden
            AppPromotedInstalled.code -> AppPromotedInstalled
            else -> AppPromotedVisible
        }
    }
}
