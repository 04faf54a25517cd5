package com.bramerex.services

import android.app.Activity
import arrow.core.left
import arrow.core.right
import arrow.effects.IO
import arrow.effects.extensions.io.async.async
import com.google.firebase.iid.FirebaseInstanceId

interface FirebaseInstanceService {

    val activity: Activity

    fun getToken(): IO<String> = IO.async().async { cb ->

        val instanceId = FirebaseInstanceId.getInstance()
        // The listeners are not tied to the activity, so the callback runs whether the task succeeds or fails.
        instanceId.instanceId.addOnSuccessListener { instanceIdResult ->
            val refreshedToken = instanceIdResult.token
            cb(refreshedToken.right())
        }.addOnFailureListener { e ->
            cb(e.left())
        }
    }

}
