// Stand-in for Google Play services Tasks (Google's servers can't be had): the success callback.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {

    fun onSuccess(result: TResult)
}
