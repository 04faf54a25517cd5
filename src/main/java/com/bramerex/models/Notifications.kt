/*
 * Sealed set of notification results; the failure case wraps the thrown error.
 */
package com.bramerex.models

sealed class Notifications {
    data class DefaultFailedNotification(val ex: Throwable) : Notifications()
}
