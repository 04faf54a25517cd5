// Stand-in for Firebase Cloud Messaging (Google's servers can't be had): nothing delivers messages
// by itself; whoever holds the service calls onMessageReceived / onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent): IBinder? = null
}
