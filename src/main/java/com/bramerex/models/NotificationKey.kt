package com.bramerex.models

/**
 * Notification key and its name
 */
data class NotificationKey(
    val notificationKey: String,
    val notificationKeyName: String
) : App
