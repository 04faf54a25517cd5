// Stand-in for Realm's RealmMigration (Realm needs Android native code): run by Realm.getInstance
// when the in-memory store was opened with an older schema version than the configuration's.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
