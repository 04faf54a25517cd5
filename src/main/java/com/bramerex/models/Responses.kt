/*
 * Response payloads: success and failure counts from a push send, and a returned notification key.
 */
package com.bramerex.models

sealed class Responses {
    data class SendPushResponse(
        val success: Int,
        val failure: Int
    ) : Responses()

    data class NotificationResponse(
        val notification_key: String
    ) : Responses()
}
