/*
 * Carries three purchase flags, local, remote and update, together as a State.
 */
package com.bramerex.models

data class PurchaseState(
        val local: Boolean,
        val remote: Boolean,
        val update: Boolean
) : State
