/*
 * Supplies Tuple9's show instance as an anonymous object that adds no overrides.
 */
package arrow.core

import arrow.instances.Tuple9ShowInstance

fun <A, B, C, D, E, F, G, H, I> Tuple9.Companion.show(): Tuple9ShowInstance<A, B, C, D, E, F, G, H, I> = object : Tuple9ShowInstance<A, B, C, D, E, F, G, H, I> {}
