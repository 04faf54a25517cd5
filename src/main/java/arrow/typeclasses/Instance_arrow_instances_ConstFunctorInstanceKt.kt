/*
 * Returns a Const functor instance as an anonymous object with no overridden members.
 */
package arrow.typeclasses

import arrow.instances.ConstFunctorInstance

fun <A> Const.Companion.functor(): ConstFunctorInstance<A> =
  object : ConstFunctorInstance<A> {}
