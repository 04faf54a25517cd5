/*
 * Wraps the given Monoid of A as a Const monoid instance whose SA returns it.
 */
package arrow.typeclasses

import arrow.instances.ConstMonoidInstance

fun <A, T> Const.Companion.monoid(SA: Monoid<A>, dummy: Unit = Unit): ConstMonoidInstance<A, T> =
  object : ConstMonoidInstance<A, T> {
    override fun SA(): Monoid<A> = SA
  }
