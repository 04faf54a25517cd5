package akme

import java.security.MessageDigest

/**
 * Pairs each element with its position: listOf("a", "b") gives [("a", 0), ("b", 1)].
 */
fun <T> List<T>.zipIndex(): List<Pair<T, Int>> = mapIndexed { index, t -> t to index }

/**
 * MD5 of the UTF-8 bytes, as 32 lower-case hex characters.
 */
fun String.md5(): String =
        MessageDigest.getInstance("MD5")
                .digest(toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Cyclic index over 0..last: after last comes 0. A negative last (nothing to show) gives 0.
 */
fun next(current: Int, last: Int): Int = if (current < last) current + 1 else 0

/**
 * Cyclic index over 0..last: before 0 comes last. A negative last (nothing to show) gives 0.
 */
fun prev(current: Int, last: Int): Int = if (current in 1..last) current - 1 else maxOf(last, 0)
