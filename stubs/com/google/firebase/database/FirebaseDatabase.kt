// Stand-in for Firebase Realtime Database (Google's servers can't be had): one in-memory tree per
// process. Writes change the tree at once, and every value listener whose node changed is called
// with the new value on the writing thread. Nothing leaves the device.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    private val lock = Any()

    // Plain values only (see Values): null, String, Boolean, Long, Double, or an immutable
    // Map<String, Any> of them. A node that becomes empty is dropped.
    private var root: Any? = null

    private val watchers = mutableListOf<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    internal fun write(changes: List<Pair<List<String>, Any?>>) {
        val calls = synchronized(lock) {
            val before = root
            for ((path, value) in changes) {
                root = Values.put(root, path, value)
            }
            watchers
                .filter { (path, _) -> Values.at(before, path) != Values.at(root, path) }
                .map { (path, listener) -> listener to DataSnapshot(path.lastOrNull(), Values.at(root, path)) }
        }
        calls.forEach { (listener, snapshot) -> listener.onDataChange(snapshot) }
    }

    internal fun watch(path: List<String>, listener: ValueEventListener, keep: Boolean) {
        val snapshot = synchronized(lock) {
            if (keep) watchers.add(path to listener)
            DataSnapshot(path.lastOrNull(), Values.at(root, path))
        }
        listener.onDataChange(snapshot)
    }

    internal fun unwatch(path: List<String>, listener: ValueEventListener) {
        synchronized(lock) { watchers.remove(path to listener) }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
