// Stand-in for Google Play services Tasks (Google's servers can't be had): a task that is already
// done with its result, so a success listener is called at once and a failure listener never.
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val result: TResult) {

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        listener.onSuccess(result)
        return this
    }

    @Suppress("UNUSED_PARAMETER")
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = this
}
