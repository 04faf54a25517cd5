/*
 * Migrates the Realm database schema: when upgrading from version 1, it creates the
 * BrameRexAppRepository class.
 */
package com.bramerex

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class RealmMigrations : RealmMigration {

  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    val schema = realm.schema
    // Only a database at exactly version 1 is changed, and any other old version passes through
    // untouched.
    if (oldVersion == 1L) {
      val repositorySchema = schema.create("BrameRexAppRepository")
      // The Long primary key id is then marked nullable, while kidId and code are required fields.
      repositorySchema?.addField("id", Long::class.java, FieldAttribute.PRIMARY_KEY)?.setNullable("id", true)
      repositorySchema?.addField("kidId", Long::class.java, FieldAttribute.REQUIRED)
      repositorySchema?.addField("code", String::class.java, FieldAttribute.REQUIRED)

    }
  }
}
