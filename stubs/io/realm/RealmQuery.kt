// Stand-in for Realm's RealmQuery (Realm needs Android native code): collects conditions on named
// fields; the in-memory store keeps the rows that meet all of them. Numbers compare by value, so
// an Int argument matches a Long field and the other way round.
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val modelClass: Class<E>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    fun equalTo(fieldName: String, value: String) = where(fieldName) { sameValue(it, value) }

    fun equalTo(fieldName: String, value: Int) = where(fieldName) { sameValue(it, value) }

    fun equalTo(fieldName: String, value: Long) = where(fieldName) { sameValue(it, value) }

    fun notEqualTo(fieldName: String, value: Int) = where(fieldName) { !sameValue(it, value) }

    // Both bounds are included.
    fun between(fieldName: String, from: Long, to: Long) =
        where(fieldName) { it != null && compareFieldValues(it, from) >= 0 && compareFieldValues(it, to) <= 0 }

    // An empty array matches nothing.
    fun `in`(fieldName: String, values: Array<Long>) = where(fieldName) { value -> values.any { sameValue(value, it) } }

    internal fun matches(row: Any) = conditions.all { it(row) }

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val field = ModelFields.field(modelClass, fieldName)
        conditions += { row -> test(field.get(row)) }
        return this
    }
}
