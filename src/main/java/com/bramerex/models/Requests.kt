/*
 * Request payloads: one groups registration ids under a named key, the other sends a string map to
 * one target.
 */
package com.bramerex.models

sealed class Requests {
    data class CreateNotificationRequest(
        val operation: String,
        val notification_key_name: String,
        val registration_ids: List<String>
    ) : Requests()

    data class PushNotificationRequest(
        val to: String,
        val data: Map<String, String>
    ) : Requests()
}
