// Stand-in for Firebase Realtime Database (Google's servers can't be had): an immutable copy of
// one node of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)
            ?.entries
            ?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) }
            ?: emptyList()

    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot {
        val segments = Values.split(path)
        return DataSnapshot(segments.lastOrNull() ?: key, Values.at(value, segments))
    }

    /**
     * A stored map becomes an instance of valueType (no-argument constructor, fields set by name);
     * null when the node does not exist.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = Values.fromPlain(value, valueType) as T?
}
