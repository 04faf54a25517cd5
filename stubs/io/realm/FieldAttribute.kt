// Stand-in for Realm's FieldAttribute (Realm needs Android native code): accepted by schema
// migrations; the in-memory store has no schema to apply them to.
package io.realm

enum class FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
