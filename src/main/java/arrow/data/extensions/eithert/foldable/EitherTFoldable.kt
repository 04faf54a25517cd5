/*
 * Exposes the Foldable operations of an EitherT value as extension functions on its higher-kinded
 * form, each taking the Foldable for the inner type F as FFF. Every other function calls
 * EitherT.Companion.foldable at the end of the file with FFF and forwards its receiver, if it has
 * one, and its arguments to the same-named method on the instance that call returns. No state
 * outlives a call, so the functions can be called in any order.
 */
package arrow.data.extensions.eithert.foldable

import arrow.Kind
import arrow.core.Eval
import arrow.core.ForEither
import arrow.core.Option
import arrow.data.EitherT
import arrow.data.ForEitherT
import arrow.data.extensions.EitherTFoldable
import arrow.typeclasses.Applicative
import arrow.typeclasses.Foldable
import arrow.typeclasses.Monad
import arrow.typeclasses.Monoid

/**
 * Left-to-right fold: arg1 is the starting value and arg2 combines the running result with each
 * contained A.
 */
fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.foldLeft(FFF: Foldable<F>, arg1: B, arg2: (B, A) -> B): B =
        EitherT.foldable<F, L>(FFF).foldLeft(this, arg1, arg2)

/**
 * Lazy right fold: arg2 receives the rest of the fold as an Eval, so it can finish without forcing
 * it.
 */
fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.foldRight(FFF: Foldable<F>, arg1: Eval<B>, arg2: (A, Eval<B>) -> Eval<B>): Eval<B> =
        EitherT.foldable<F, L>(FFF).foldRight(this, arg1, arg2)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.fold(FFF: Foldable<F>, arg1: Monoid<A>): A =
        EitherT.foldable<F, L>(FFF).fold(this, arg1)

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.reduceLeftToOption(FFF: Foldable<F>, arg1: (A) -> B, arg2: (B, A) -> B): Option<B> =
        EitherT.foldable<F, L>(FFF).reduceLeftToOption(this, arg1, arg2)

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.reduceRightToOption(FFF: Foldable<F>, arg1: (A) -> B, arg2: (A, Eval<B>) -> Eval<B>): Eval<Option<B>> =
        EitherT.foldable<F, L>(FFF).reduceRightToOption(this, arg1, arg2)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.reduceLeftOption(FFF: Foldable<F>, arg1: (A, A) -> A): Option<A> =
        EitherT.foldable<F, L>(FFF).reduceLeftOption(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.reduceRightOption(FFF: Foldable<F>, arg1: (A, Eval<A>) -> Eval<A>): Eval<Option<A>> =
        EitherT.foldable<F, L>(FFF).reduceRightOption(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.combineAll(FFF: Foldable<F>, arg1: Monoid<A>): A =
        EitherT.foldable<F, L>(FFF).combineAll(this, arg1)

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.foldMap(FFF: Foldable<F>, arg1: Monoid<B>, arg2: (A) -> B): B =
        EitherT.foldable<F, L>(FFF).foldMap(this, arg1, arg2)

/**
 * Takes no receiver, so it is called as a plain function; arg0 is the Applicative for EitherT over
 * F and L, and the returned Kind is cast to EitherT, which throws ClassCastException if it is any
 * other type.
 */
fun <F, L, A> orEmpty(FFF: Foldable<F>, arg0: Applicative<Kind<Kind<ForEitherT, F>, L>>, arg1: Monoid<A>): EitherT<F, L, A> =
        EitherT.foldable<F, L>(FFF).orEmpty(arg0, arg1) as EitherT<F, L, A>

fun <F, L, G, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.traverse_(FFF: Foldable<F>, arg1: Applicative<G>, arg2: (A) -> Kind<G, B>): Kind<G, Unit> =
        EitherT.foldable<F, L>(FFF).traverse_(this, arg1, arg2)

/**
 * The receiver holds G actions rather than plain values, and the Unit result keeps only their
 * effects in G.
 */
fun <F, L, G, A> Kind<Kind<Kind<ForEitherT, F>, L>, Kind<G, A>>.sequence_(FFF: Foldable<F>, arg1: Applicative<G>): Kind<G, Unit> =
        EitherT.foldable<F, L>(FFF).sequence_(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.find(FFF: Foldable<F>, arg1: (A) -> Boolean): Option<A> =
        EitherT.foldable<F, L>(FFF).find(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.exists(FFF: Foldable<F>, arg1: (A) -> Boolean): Boolean =
        EitherT.foldable<F, L>(FFF).exists(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.forAll(FFF: Foldable<F>, arg1: (A) -> Boolean): Boolean =
        EitherT.foldable<F, L>(FFF).forAll(this, arg1)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.isEmpty(FFF: Foldable<F>): Boolean =
        EitherT.foldable<F, L>(FFF).isEmpty(this)

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.nonEmpty(FFF: Foldable<F>): Boolean =
        EitherT.foldable<F, L>(FFF).nonEmpty(this)

/**
 * Counting goes through the supplied Monoid<Long>, so the result depends on that Monoid.
 */
fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.size(FFF: Foldable<F>, arg1: Monoid<Long>): Long =
        EitherT.foldable<F, L>(FFF).size(this, arg1)

fun <F, L, G, A, B, MA : Monad<G>, MO : Monoid<B>> Kind<Kind<Kind<ForEitherT, F>, L>, A>.foldMapM(FFF: Foldable<F>, arg1: MA, arg2: MO, arg3: (A) -> Kind<G, B>): Kind<G, B> =
        EitherT.foldable<F, L>(FFF).foldMapM(this, arg1, arg2, arg3)

fun <F, L, G, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.foldM(FFF: Foldable<F>, arg1: Monad<G>, arg2: B, arg3: (B, A) -> Kind<G, B>): Kind<G, B> =
        EitherT.foldable<F, L>(FFF).foldM(this, arg1, arg2, arg3)

/**
 * arg2 is the position of the wanted element, and the result is an Option.
 */
fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.get(FFF: Foldable<F>, arg1: Monad<Kind<ForEither, A>>, arg2: Long): Option<A> =
        EitherT.foldable<F, L>(FFF).get(this, arg1, arg2)

/**
 * Each call builds a new anonymous EitherTFoldable that supplies only FFF, so every extension
 * above creates one instance per call.
 */
fun <F, L> EitherT.Companion.foldable(FFF: Foldable<F>): EitherTFoldable<F, L> =
        object : EitherTFoldable<F, L> {
    // Returns the Foldable captured from the enclosing call.
    override fun FFF(): Foldable<F> = FFF
}
