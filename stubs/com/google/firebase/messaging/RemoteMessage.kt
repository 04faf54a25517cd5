// Stand-in for Firebase Cloud Messaging (Google's servers can't be had): a push message with its
// data payload; built with the public constructor to deliver one by hand.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
