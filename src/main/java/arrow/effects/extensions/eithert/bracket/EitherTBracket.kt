/*
 * Exposes the Bracket operations of EitherT, with Throwable as the left type, as plain extension
 * functions that take a MonadDefer. Each one builds a fresh EitherTBracket from it through the
 * companion extension below, calls the matching method on the receiver inside run, and casts the
 * resulting Kind to EitherT.
 */
package arrow.effects.extensions.eithert.bracket

import arrow.Kind
import arrow.data.EitherT
import arrow.data.EitherTPartialOf
import arrow.effects.extensions.EitherTBracket
import arrow.effects.typeclasses.ExitCase
import arrow.effects.typeclasses.MonadDefer

/**
 * arg1 gets both the acquired value and the ExitCase, so cleanup can tell completion, error and
 * cancellation apart.
 */
fun <F, A, B> Kind<EitherTPartialOf<F, Throwable>, A>.bracketCase(MDF: MonadDefer<F>, arg1: (A, ExitCase<Throwable>) -> Kind<EitherTPartialOf<F, Throwable>, Unit>, arg2: (A) -> Kind<EitherTPartialOf<F, Throwable>, B>): EitherT<F, Throwable, B> =
        EitherT.bracket<F>(MDF).run {
            // The labelled this is the receiver Kind, not the EitherTBracket that run binds.
            this@bracketCase.bracketCase(arg1, arg2) as EitherT<F, Throwable, B>
        }

fun <F, A, B> Kind<EitherTPartialOf<F, Throwable>, A>.bracket(MDF: MonadDefer<F>, arg1: (A) -> Kind<EitherTPartialOf<F, Throwable>, Unit>, arg2: (A) -> Kind<EitherTPartialOf<F, Throwable>, B>): EitherT<F, Throwable, B> =
        EitherT.bracket<F>(MDF).run {
            this@bracket.bracket(arg1, arg2) as EitherT<F, Throwable, B>
        }

fun <F, A> Kind<EitherTPartialOf<F, Throwable>, A>.uncancelable(MDF: MonadDefer<F>): EitherT<F, Throwable, A> =
        EitherT.bracket<F>(MDF).run {
            this@uncancelable.uncancelable() as EitherT<F, Throwable, A>
        }

fun <F, A> Kind<EitherTPartialOf<F, Throwable>, A>.guarantee(MDF: MonadDefer<F>, arg1: Kind<EitherTPartialOf<F, Throwable>, Unit>): EitherT<F, Throwable, A> =
        EitherT.bracket<F>(MDF).run {
            this@guarantee.guarantee(arg1) as EitherT<F, Throwable, A>
        }

/**
 * The finalizer is chosen from the ExitCase.
 */
fun <F, A> Kind<EitherTPartialOf<F, Throwable>, A>.guaranteeCase(MDF: MonadDefer<F>, arg1: (ExitCase<Throwable>) -> Kind<EitherTPartialOf<F, Throwable>, Unit>): EitherT<F, Throwable, A> =
        EitherT.bracket<F>(MDF).run {
            this@guaranteeCase.guaranteeCase(arg1) as EitherT<F, Throwable, A>
        }

/**
 * The object overrides only MDF, so all other members must have interface defaults.
 */
fun <F> EitherT.Companion.bracket(MDF: MonadDefer<F>): EitherTBracket<F> = object : EitherTBracket<F> {

    override fun MDF(): MonadDefer<F> = MDF

}
