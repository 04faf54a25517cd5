// Stand-in for Realm's RealmConfiguration (Realm needs Android native code): names an in-memory
// store and gives its schema version and migration.
package io.realm

class RealmConfiguration private constructor(
    internal val name: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(filename: String) = apply { name = filename }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}
