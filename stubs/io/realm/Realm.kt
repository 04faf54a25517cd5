// Stand-in for Realm's Realm (Realm needs Android native code): a handle on the in-memory store
// named by a configuration. Objects go in and come out as detached copies, so changing an object
// changes the store only when it is saved again.
package io.realm

import android.content.Context

class Realm private constructor(private val store: RealmStore) {

    fun <E : RealmModel> copyToRealm(model: E): E {
        store.put(model, update = false)
        return ModelFields.copy(model)
    }

    fun <E : RealmModel> copyToRealmOrUpdate(model: E): E {
        store.put(model, update = true)
        return ModelFields.copy(model)
    }

    // Nothing to release: the store lives as long as the process.
    fun close() {}

    internal fun <E : RealmModel> find(
        modelClass: Class<E>,
        query: RealmQuery<E>.() -> Unit,
        sortField: String? = null,
        order: Sort = Sort.ASCENDING
    ): List<E> = store.find(modelClass, RealmQuery(modelClass).apply(query), sortField, order)

    internal fun <E : RealmModel> delete(modelClass: Class<E>, query: RealmQuery<E>.() -> Unit) =
        store.delete(modelClass, RealmQuery(modelClass).apply(query))

    internal fun hasPrimaryKey(modelClass: Class<*>) = ModelFields.primaryKey(modelClass) != null

    internal fun maxPrimaryKey(modelClass: Class<*>) = store.maxPrimaryKey(modelClass)

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        // The in-memory store needs no files, so there is nothing to set up.
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun init(context: Context) {}

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        // Without a default configuration, the store "default.realm" at schema version 0 is used.
        @JvmStatic
        fun getDefaultInstance() = getInstance(defaultConfiguration ?: RealmConfiguration.Builder().build())

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration) = Realm(RealmStore.open(configuration))
    }
}
