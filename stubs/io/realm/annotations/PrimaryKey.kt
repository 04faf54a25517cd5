// Stand-in for Realm's @PrimaryKey (Realm needs Android native code): marks the field the
// in-memory store uses to update an existing row instead of adding one.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
