// Stand-in for Google Play services Tasks (Google's servers can't be had): a task that is already
// done with its result, so a success listener is called at once.
package com.google.android.gms.tasks

import android.app.Activity

class Task<TResult> internal constructor(private val result: TResult) {

    @Suppress("UNUSED_PARAMETER")
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<TResult>): Task<TResult> {
        listener.onSuccess(result)
        return this
    }
}
