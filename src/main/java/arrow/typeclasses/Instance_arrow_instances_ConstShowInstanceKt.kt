/*
 * Returns a Const show instance as an anonymous object that takes no arguments.
 */
package arrow.typeclasses

import arrow.instances.ConstShowInstance

fun <A, T> Const.Companion.show(): ConstShowInstance<A, T> =
  object : ConstShowInstance<A, T> {}
