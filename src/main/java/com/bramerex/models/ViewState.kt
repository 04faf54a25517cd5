/*
 * Wraps one ViewItemState so it can be passed wherever a State is expected.
 */
package com.bramerex.models

data class ViewState(val state: ViewItemState): State
