// Stand-in for Firebase Realtime Database (Google's servers can't be had): a path into the
// in-memory tree of FirebaseDatabase.
package com.google.firebase.database

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {

    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + Values.split(pathString))

    /**
     * Replaces the node. An object is stored as a map of its fields; null removes the node.
     */
    fun setValue(value: Any?) {
        database.write(listOf(path to Values.toPlain(value)))
    }

    /**
     * Each key is a path relative to this node ("a/b" allowed); the listeners see all of them at once.
     */
    fun updateChildren(update: Map<String, Any?>) {
        database.write(update.map { (key, value) -> path + Values.split(key) to Values.toPlain(value) })
    }

    /**
     * Called at once with the current value, then again on every change under this path.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.watch(path, listener, keep = true)
        return listener
    }

    /**
     * The listener is no longer called for changes under this path.
     */
    fun removeEventListener(listener: ValueEventListener) {
        database.unwatch(path, listener)
    }

    /**
     * Called once, at once, with the current value.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.watch(path, listener, keep = false)
    }
}
