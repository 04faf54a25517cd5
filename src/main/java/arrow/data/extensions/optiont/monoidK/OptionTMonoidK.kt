/*
 * Binds OptionTMonoidK to a supplied Monad of F; algebra builds a new instance per call and casts
 * its Monoid to the OptionT-kinded element type.
 */
package arrow.data.extensions.optiont.monoidK

import arrow.Kind
import arrow.data.ForOptionT
import arrow.data.OptionT
import arrow.data.extensions.OptionTMonoidK
import arrow.typeclasses.Monad
import arrow.typeclasses.Monoid

fun <F, A> algebra(MF: Monad<F>): Monoid<Kind<Kind<ForOptionT, F>, A>> =
  OptionT.monoidK(MF).algebra<A>() as Monoid<Kind<Kind<ForOptionT, F>, A>>

fun <F> OptionT.Companion.monoidK(MF: Monad<F>): OptionTMonoidK<F> = object : OptionTMonoidK<F> {
  override fun MF(): Monad<F> = MF
}
