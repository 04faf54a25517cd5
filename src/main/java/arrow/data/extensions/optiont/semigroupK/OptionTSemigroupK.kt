/*
 * Exposes combineK and algebra of an OptionTSemigroupK bound to a supplied Monad of F, building a
 * new instance per call.
 */
package arrow.data.extensions.optiont.semigroupK

import arrow.Kind
import arrow.data.ForOptionT
import arrow.data.OptionT
import arrow.data.extensions.OptionTSemigroupK
import arrow.typeclasses.Monad
import arrow.typeclasses.Semigroup

/**
 * run brings the instance's member combineK into scope, this@combineK names the extension
 * receiver, and the result is cast to OptionT.
 */
fun <F, A> Kind<Kind<ForOptionT, F>, A>.combineK(MF: Monad<F>, arg1: Kind<Kind<ForOptionT, F>, A>): OptionT<F, A> =
  OptionT.semigroupK(MF).run { this@combineK.combineK(arg1) as OptionT<F, A> }

fun <F, A> algebra(MF: Monad<F>): Semigroup<Kind<Kind<ForOptionT, F>, A>> =
  OptionT.semigroupK(MF).algebra<A>() as Semigroup<Kind<Kind<ForOptionT, F>, A>>

fun <F> OptionT.Companion.semigroupK(MF: Monad<F>): OptionTSemigroupK<F> = object : OptionTSemigroupK<F> {
  override fun MF(): Monad<F> = MF
}
