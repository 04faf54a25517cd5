/*
 * Retrofit interface with two POST calls, to /fcm/send and /fcm/notification. Each sends a JSON
 * request body and returns an Arrow CallK wrapping the typed response. Both calls carry the same
 * static headers, built from the companion constants: project id, key-based Authorization, and
 * JSON content type and accept.
 */
package com.bramerex.api

import arrow.integrations.retrofit.adapter.CallK
import com.bramerex.models.Requests
import com.bramerex.models.Responses
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface FirebaseApi {

    companion object{
        const val projectIdKey = "project_id"
        const val projectId = "YOUR_PROJECT_ID"
        const val apiKey = "YOUR_FCM_SERVER_KEY"
        const val authorizationKey = "Authorization"
        const val contentTypeKey = "Content-Type"
        const val applicationJsonKey = "application/json"
        const val acceptKey = "Accept"
    }

    /**
     * Each header string has the form name:value and is assembled at compile time. The
     * Authorization value is prefixed with key=.
     */
    @Headers("$projectIdKey:$projectId", "$authorizationKey:key=$apiKey", "$contentTypeKey:$applicationJsonKey", "$acceptKey:$applicationJsonKey")
    @POST("/fcm/send")
    fun push(@Body body: Requests.PushNotificationRequest): CallK<Responses.SendPushResponse>


    @Headers("$projectIdKey:$projectId", "$authorizationKey:key=$apiKey", "$contentTypeKey:$applicationJsonKey", "$acceptKey:$applicationJsonKey")
    @POST("/fcm/notification")
    fun createNotification(@Body body: Requests.CreateNotificationRequest): CallK<Responses.NotificationResponse>
}
