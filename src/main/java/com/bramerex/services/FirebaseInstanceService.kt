package com.bramerex.services

import android.app.Activity
import arrow.core.right
import arrow.effects.IO
import arrow.effects.extensions.io.async.async
import com.google.firebase.iid.FirebaseInstanceId

interface FirebaseInstanceService {

    val activity: Activity

    fun getToken(): IO<String> = IO.async().async { cb ->

        val instanceId = FirebaseInstanceId.getInstance()
        // Passing the activity ties the listener to it, so it is removed when the activity stops.
        instanceId.instanceId.addOnSuccessListener(activity, { instanceIdResult ->
            val refreshedToken = instanceIdResult.token
            cb(refreshedToken.right())
        })
    }

}
