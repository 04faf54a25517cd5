// Stand-in for Realm's DynamicRealm, RealmSchema and RealmObjectSchema (Realm needs Android native
// code): what a migration receives. The in-memory store keeps whole objects and has no fixed
// schema, so schema changes are accepted and have nothing to change.
package io.realm

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    fun create(className: String) = RealmObjectSchema(className)

    // Every model class is available in the in-memory store, so a schema is always found.
    operator fun get(className: String): RealmObjectSchema? = RealmObjectSchema(className)
}

class RealmObjectSchema internal constructor(val className: String) {
    @Suppress("UNUSED_PARAMETER")
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema = this

    @Suppress("UNUSED_PARAMETER")
    fun setNullable(fieldName: String, nullable: Boolean): RealmObjectSchema = this
}
