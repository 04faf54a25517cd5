// Stand-in for Google Play services Tasks (Google's servers can't be had): the failure callback.
package com.google.android.gms.tasks

fun interface OnFailureListener {

    fun onFailure(e: Exception)
}
