/*
 * Closed set of item states: idle, waiting, success (optionally empty), and failure with an
 * optional throwable.
 */
package com.bramerex.models

sealed class ViewItemState {
    object IdleViewState: ViewItemState()
    object WaitingViewState: ViewItemState()
    data class SuccessViewState(val empty: Boolean = false): ViewItemState()
    data class FailedViewState(val ex: Throwable?): ViewItemState()
}
