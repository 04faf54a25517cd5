// Stand-in for Realm's Sort (Realm needs Android native code): the order of a sorted in-memory
// query.
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}
