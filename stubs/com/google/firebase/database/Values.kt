// Stand-in for Firebase Realtime Database (Google's servers can't be had): turns objects into the
// plain values kept in the in-memory tree and back, by Java reflection on fields.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal object Values {

    private val numbers: Map<Class<*>, (Number) -> Any> = mapOf(
        Int::class.javaObjectType to Number::toInt,
        Int::class.javaPrimitiveType!! to Number::toInt,
        Long::class.javaObjectType to Number::toLong,
        Long::class.javaPrimitiveType!! to Number::toLong,
        Double::class.javaObjectType to Number::toDouble,
        Double::class.javaPrimitiveType!! to Number::toDouble,
        Float::class.javaObjectType to Number::toFloat,
        Float::class.javaPrimitiveType!! to Number::toFloat,
        Short::class.javaObjectType to Number::toShort,
        Short::class.javaPrimitiveType!! to Number::toShort,
        Byte::class.javaObjectType to Number::toByte,
        Byte::class.javaPrimitiveType!! to Number::toByte
    )

    /**
     * Any characters pass into a path segment here, and empty segments are silently dropped;
     * Firebase's child() throws a DatabaseException for a path containing ".", "#", "$", "[" or
     * "]".
     */
    fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun at(node: Any?, path: List<String>): Any? =
        path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }

    /**
     * A copy of node with value at path; maps left empty are dropped.
     */
    @Suppress("UNCHECKED_CAST")
    fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = node as? Map<String, Any> ?: emptyMap()
        val child = put(map[path[0]], path.subList(1, path.size), value)
        val next = if (child == null) map - path[0] else map + (path[0] to child)
        return next.takeIf { it.isNotEmpty() }
    }

    /**
     * Numbers become Long or Double, enums their name, lists maps keyed "0", "1", ..., other
     * objects maps of their fields. Null entries are left out.
     */
    fun toPlain(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Char -> value.toString()
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Enum<*> -> value.name
        is Map<*, *> -> plainMap(value.entries.map { (key, item) -> key.toString() to item })
        is Iterable<*> -> plainMap(value.mapIndexed { index, item -> index.toString() to item })
        is Array<*> -> toPlain(value.asList())
        else -> plainMap(fieldsOf(value.javaClass).map { it.name to it.get(value) })
    }

    private fun plainMap(entries: List<Pair<String, Any?>>): Map<String, Any>? =
        entries
            .mapNotNull { (key, item) -> toPlain(item)?.let { key to it } }
            .toMap()
            .takeIf { it.isNotEmpty() }

    fun fromPlain(value: Any?, type: Type): Any? {
        if (value == null) return null
        return when (type) {
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                when {
                    Map::class.java.isAssignableFrom(raw) ->
                        (value as Map<*, *>).entries.associate { (key, item) -> key.toString() to fromPlain(item, args[1]) }
                    Set::class.java.isAssignableFrom(raw) -> elements(value).map { fromPlain(it, args[0]) }.toSet()
                    Collection::class.java.isAssignableFrom(raw) -> elements(value).map { fromPlain(it, args[0]) }
                    else -> fromPlain(value, raw)
                }
            }
            is WildcardType -> fromPlain(value, type.upperBounds[0])
            is Class<*> -> fromPlainClass(value, type)
            else -> value
        }
    }

    private fun fromPlainClass(value: Any, type: Class<*>): Any {
        numbers[type]?.let { return it(value as Number) }
        return when {
            type == String::class.java -> value.toString()
            type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as Boolean
            // An unknown enum name ends in NoSuchElementException here, where Firebase throws a
            // DatabaseException.
            type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
            List::class.java.isAssignableFrom(type) -> elements(value)
            type.isInstance(value) -> value
            else -> toObject(value as Map<*, *>, type)
        }
    }

    // A list is stored as a map keyed by index.
    private fun elements(value: Any): List<Any?> = when (value) {
        is Map<*, *> -> value.entries.sortedBy { it.key.toString().toIntOrNull() ?: Int.MAX_VALUE }.map { it.value }
        is List<*> -> value
        else -> listOf(value)
    }

    private fun toObject(map: Map<*, *>, type: Class<*>): Any {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            // Firebase throws a DatabaseException in this case, not IllegalArgumentException.
            throw IllegalArgumentException("${type.name} has no no-argument constructor", e)
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        for (field in fieldsOf(type)) {
            // Fields with no stored value keep the constructor's default.
            fromPlain(map[field.name], field.genericType)?.let { field.set(instance, it) }
        }
        return instance
    }

    private fun fieldsOf(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .filter { !it.isSynthetic && '$' !in it.name }
            .onEach { it.isAccessible = true }
            .toList()
}
