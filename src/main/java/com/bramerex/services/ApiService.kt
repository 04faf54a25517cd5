/*
 * Talks to Firebase Cloud Messaging through a Retrofit client that encodes JSON with Moshi and
 * exposes calls through Arrow's call adapter, so each request becomes an IO. createNotificationKey
 * registers one device token under a fresh random name and pairs the returned key with that name.
 * push sends a data map to one device target and hands back the raw Retrofit response.
 */
package com.bramerex.services

import akme.unwrap
import arrow.effects.IO
import arrow.effects.extensions.io.async.async
import arrow.effects.fix
import arrow.integrations.retrofit.adapter.CallKindAdapterFactory
import com.bramerex.api.FirebaseApi
import com.bramerex.models.NotificationKey
import com.bramerex.models.Requests
import com.bramerex.models.Responses
import java.util.UUID
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiService {

    private val firebaseApi: FirebaseApi =
        Retrofit.Builder()
            // The setting com.bramerex.fcm_url (a system property) points runs and tests at another endpoint.
            .baseUrl(System.getProperty("com.bramerex.fcm_url", "https://fcm.googleapis.com"))
            .addConverterFactory(MoshiConverterFactory.create())
            .addCallAdapterFactory(CallKindAdapterFactory.create())
            .build()
            .create(FirebaseApi::class.java)

    fun createNotificationKey(token: String): IO<NotificationKey> {
        // The random UUID becomes the notification name and is stored next to the returned key, so
        // callers keep both.
        val notificationName = UUID.randomUUID().toString()
        val createReq = Requests.CreateNotificationRequest("create", notificationName, listOf(token))
        return firebaseApi
            .createNotification(createReq)
            .async(IO.async())
            .fix()
            .unwrap()
            .map { NotificationKey(it.notification_key, notificationName) }
    }

    /**
     * Unlike createNotificationKey, no unwrap is applied here. The caller receives the whole
     * Response and must check its status and body itself.
     */
    fun push(device: String, data: Map<String, String>): IO<Response<Responses.SendPushResponse>> =
        firebaseApi.push(Requests.PushNotificationRequest(device, data)).async(IO.async()).fix()
}
