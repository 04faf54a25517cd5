/*
 * Exposes the fx block and monad of an OptionTFx bound to a supplied Monad of F as top-level
 * functions, building a new instance on each call and casting results.
 */
package arrow.data.extensions.optiont.fx

import arrow.Kind
import arrow.data.ForOptionT
import arrow.data.OptionT
import arrow.data.extensions.OptionTFx
import arrow.typeclasses.Monad
import arrow.typeclasses.MonadContinuation

fun <F, A> fx(M: Monad<F>, arg0: suspend MonadContinuation<Kind<ForOptionT, F>, *>.() -> A): OptionT<F, A> =
  OptionT.fx(M).fx(arg0) as OptionT<F, A>

fun <F> monad(M: Monad<F>): Monad<Kind<ForOptionT, F>> =
  OptionT.fx(M).monad() as Monad<Kind<ForOptionT, F>>

/**
 * Anonymous instance whose only state is the captured Monad M.
 */
fun <F> OptionT.Companion.fx(M: Monad<F>): OptionTFx<F> = object : OptionTFx<F> {
  override fun M(): Monad<F> = M
}
