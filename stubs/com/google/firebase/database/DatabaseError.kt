// Stand-in for Firebase Realtime Database (Google's servers can't be had): the in-memory tree
// never fails, so no error is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database

class DatabaseError private constructor(private val message: String) {

    fun toException(): Exception = RuntimeException(message)
}
