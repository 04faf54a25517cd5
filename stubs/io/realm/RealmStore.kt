// In-memory storage behind the Realm stand-ins (Realm needs Android native code): one store per
// configuration name, each holding one table of detached copies per model class, plus the
// reflection that reads, copies and compares model fields.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

internal class RealmStore private constructor(private var schemaVersion: Long) {
    private val tables = HashMap<Class<*>, MutableList<RealmModel>>()

    // Adds a copy of model, or replaces the row with the same primary key when update is true.
    @Synchronized
    fun put(model: RealmModel, update: Boolean) {
        val table = tables.getOrPut(model.javaClass) { ArrayList() }
        val key = ModelFields.primaryKey(model.javaClass)
        if (key == null) {
            require(!update) { "${model.javaClass.simpleName} has no primary key, so it cannot be updated" }
            table += ModelFields.copy(model)
            return
        }
        val index = table.indexOfFirst { sameValue(key.get(it), key.get(model)) }
        when {
            index < 0 -> table += ModelFields.copy(model)
            update -> table[index] = ModelFields.copy(model)
            else -> throw IllegalArgumentException("Primary key value already exists: ${key.get(model)}")
        }
    }

    @Synchronized
    fun <E : RealmModel> find(modelClass: Class<E>, query: RealmQuery<E>, sortField: String?, order: Sort): List<E> {
        val rows = rows(modelClass).filter { query.matches(it) }
        val sorted = if (sortField == null) rows else {
            val field = ModelFields.field(modelClass, sortField)
            val ascending = Comparator<E> { a, b -> compareFieldValues(field.get(a), field.get(b)) }
            rows.sortedWith(if (order == Sort.ASCENDING) ascending else ascending.reversed())
        }
        return sorted.map { ModelFields.copy(it) }
    }

    @Synchronized
    fun <E : RealmModel> delete(modelClass: Class<E>, query: RealmQuery<E>) {
        tables[modelClass]?.removeAll { query.matches(it) }
    }

    @Synchronized
    fun maxPrimaryKey(modelClass: Class<*>): Long? {
        val key = ModelFields.primaryKey(modelClass) ?: return null
        return tables[modelClass].orEmpty().mapNotNull { (key.get(it) as? Number)?.toLong() }.maxOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmModel> rows(modelClass: Class<E>) = tables[modelClass].orEmpty() as List<E>

    companion object {
        private val stores = HashMap<String, RealmStore>()

        // A new store starts at the configuration's schema version. An existing one with an older
        // version is migrated once, then carries the configuration's version.
        fun open(configuration: RealmConfiguration): RealmStore = synchronized(stores) {
            val store = stores.getOrPut(configuration.name) { RealmStore(configuration.schemaVersion) }
            val oldVersion = store.schemaVersion
            require(oldVersion <= configuration.schemaVersion) {
                "Store '${configuration.name}' has schema version $oldVersion, newer than ${configuration.schemaVersion}"
            }
            if (oldVersion < configuration.schemaVersion) {
                configuration.migration?.migrate(DynamicRealm(), oldVersion, configuration.schemaVersion)
                store.schemaVersion = configuration.schemaVersion
            }
            store
        }
    }
}

internal object ModelFields {
    private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

    // The instance fields of the class and its superclasses below RealmObject.
    fun fields(modelClass: Class<*>): List<Field> = fieldsByClass.getOrPut(modelClass) {
        generateSequence<Class<*>>(modelClass) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun field(modelClass: Class<*>, name: String): Field =
        fields(modelClass).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("${modelClass.simpleName} has no field '$name'")

    fun primaryKey(modelClass: Class<*>): Field? =
        fields(modelClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    // A new instance made by the no-argument constructor, with every field copied from model.
    fun <E : Any> copy(model: E): E {
        val constructor = model.javaClass.getDeclaredConstructor().apply { isAccessible = true }
        val copy = constructor.newInstance()
        fields(model.javaClass).forEach { it.set(copy, it.get(model)) }
        return copy
    }
}

internal fun sameValue(a: Any?, b: Any?) =
    if (a is Number && b is Number) compareFieldValues(a, b) == 0 else a == b

// Nulls sort first; numbers compare by value whatever their boxed types.
@Suppress("UNCHECKED_CAST")
internal fun compareFieldValues(a: Any?, b: Any?): Int = when {
    a == null -> if (b == null) 0 else -1
    b == null -> 1
    a is Number && b is Number ->
        if (a is Double || a is Float || b is Double || b is Float) a.toDouble().compareTo(b.toDouble())
        else a.toLong().compareTo(b.toLong())
    else -> (a as Comparable<Any>).compareTo(b)
}
