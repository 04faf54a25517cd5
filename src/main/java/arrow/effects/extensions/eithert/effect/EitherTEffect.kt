/*
 * Builds an EitherT Effect instance over a given Effect F with Throwable errors, and exposes
 * runAsync as an extension that delegates to that instance.
 */
package arrow.effects.extensions.eithert.effect

import arrow.Kind
import arrow.core.Either
import arrow.data.EitherT
import arrow.data.ForEitherT
import arrow.effects.extensions.EitherTEffect
import arrow.effects.typeclasses.Effect

fun <F, A> Kind<Kind<Kind<ForEitherT, F>, Throwable>, A>.runAsync(EFF: Effect<F>, arg1: (Either<Throwable, A>) -> Kind<Kind<Kind<ForEitherT, F>, Throwable>, Unit>): EitherT<F, Throwable, Unit> =
  EitherT.effect<F>(EFF).run {
    // Casts the higher-kinded result back to EitherT so callers get the concrete type.
    this@runAsync.runAsync(arg1) as EitherT<F, Throwable, Unit>
  }

fun <F> EitherT.Companion.effect(EFF: Effect<F>): EitherTEffect<F> =
  object : EitherTEffect<F> {
    override fun EFF(): Effect<F> = EFF
  }
