// Stand-in for Firebase Realtime Database (Google's servers can't be had): the value listener.
package com.google.firebase.database

interface ValueEventListener {

    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}
