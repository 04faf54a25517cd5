/*
 * Exposes NonEmptyList's bimonad instance through an extension on its companion.
 */
package arrow.data.extensions.nonemptylist.bimonad

import arrow.data.NonEmptyList
import arrow.data.extensions.NonEmptyListBimonad

/**
 * Each call builds a new object that adds no members.
 */
fun NonEmptyList.Companion.bimonad(): NonEmptyListBimonad = object : NonEmptyListBimonad {
}
