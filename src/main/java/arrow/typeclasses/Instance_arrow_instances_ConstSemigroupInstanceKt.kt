/*
 * Wraps the given Semigroup of A as a Const semigroup instance whose SA returns that same
 * semigroup.
 */
package arrow.typeclasses

import arrow.instances.ConstSemigroupInstance

fun <A, T> Const.Companion.semigroup(SA: Semigroup<A>, dummy: Unit = Unit): ConstSemigroupInstance<A, T> =
  object : ConstSemigroupInstance<A, T> {
    override fun SA(): Semigroup<A> = SA
  }
