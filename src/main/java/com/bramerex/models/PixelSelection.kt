/*
 * Three selection states keyed by integer codes; apply converts a code back to its state.
 */
package com.bramerex.models

import kotlinx.serialization.Serializable

@Serializable
sealed class PixelSelection(val code: Int) {
    companion object {
        /**
         * Unknown codes such as 7 fall back to IdleSelection, so no branch returns null.
         */
        fun apply(code: Int): PixelSelection? {
            return when (code) {
                IdleSelection.code -> IdleSelection
                SuccessSelection.code -> SuccessSelection
                ErrorSelection.code -> ErrorSelection
                else -> IdleSelection
            }
        }
    }
    object IdleSelection: PixelSelection(0)
    object SuccessSelection: PixelSelection(1)
    object ErrorSelection: PixelSelection(2)
}
