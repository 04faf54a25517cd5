// Stand-in for krealmextensions' extension functions (not served by any registry): query, save and
// delete model objects in the in-memory Realm store of the configuration registered for their
// class (RealmConfigStore), or the default one. Results are detached copies.
package com.vicpin.krealmextensions

import io.realm.ModelFields
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.Sort

private fun realmFor(modelClass: Class<out RealmModel>): Realm =
    RealmConfigStore.fetchConfiguration(modelClass)?.let { Realm.getInstance(it) } ?: Realm.getDefaultInstance()

fun <T : RealmModel> T.query(query: RealmQuery<T>.() -> Unit): List<T> = realmFor(javaClass).find(javaClass, query)

fun <T : RealmModel> T.queryFirst(query: RealmQuery<T>.() -> Unit): T? =
    realmFor(javaClass).find(javaClass, query).firstOrNull()

fun <T : RealmModel> T.queryAll(): List<T> = realmFor(javaClass).find(javaClass, {})

fun <T : RealmModel> T.querySorted(fieldName: String, order: Sort, query: RealmQuery<T>.() -> Unit = {}): List<T> =
    realmFor(javaClass).find(javaClass, query, fieldName, order)

fun <T : RealmModel> T.delete(query: RealmQuery<T>.() -> Unit) = realmFor(javaClass).delete(javaClass, query)

// Adds this object, or replaces the stored one with the same primary key.
fun <T : RealmModel> T.save() {
    saveTo(realmFor(javaClass))
}

fun <T : RealmModel> Collection<T>.saveAll() {
    val realm = realmFor(firstOrNull()?.javaClass ?: return)
    forEach { it.saveTo(realm) }
}

// Like save(), but the class must have a primary key.
fun <T : RealmModel> T.createOrUpdate() {
    realmFor(javaClass).copyToRealmOrUpdate(this)
}

fun RealmModel.isAutoIncrementPK() = javaClass.isAnnotationPresent(AutoIncrementPK::class.java)

fun RealmModel.hasPrimaryKey(realm: Realm) = realm.hasPrimaryKey(javaClass)

// Gives each model whose primary key is null the next number after the highest one stored, in
// collection order.
fun <T : RealmModel> Collection<T>.initPk(realm: Realm) {
    val modelClass = firstOrNull()?.javaClass ?: return
    val key = ModelFields.primaryKey(modelClass) ?: return
    var next = (realm.maxPrimaryKey(modelClass) ?: 0L) + 1
    forEach { model ->
        if (key.get(model) == null) {
            key.set(model, if (key.type == Int::class.javaObjectType) (next++).toInt() else next++)
        }
    }
}

private fun <T : RealmModel> T.saveTo(realm: Realm) {
    if (isAutoIncrementPK()) listOf(this).initPk(realm)
    if (hasPrimaryKey(realm)) realm.copyToRealmOrUpdate(this) else realm.copyToRealm(this)
}
