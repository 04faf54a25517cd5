/*
 * Offers EitherT's Functor operations as top-level extension functions that take a Functor<F>
 * argument. Each call wraps that argument in a new EitherTFunctor through EitherT.functor. It then
 * runs the same-named interface method on the receiver and casts the Kind result to EitherT. The
 * cast checks only the class, so type arguments are taken on trust.
 */
package arrow.data.extensions.eithert.functor

import arrow.Kind
import arrow.core.Tuple2
import arrow.data.EitherT
import arrow.data.ForEitherT
import arrow.data.extensions.EitherTFunctor
import arrow.typeclasses.Functor

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.map(FF: Functor<F>, arg1: Function1<A, B>): EitherT<F, L, B> =
        EitherT.functor<F, L>(FF).run {
            // The label is needed because a plain this inside run refers to the functor instance,
            // not the receiver.
            this@map.map<A, B>(arg1) as EitherT<F, L, B>
        }

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.imap(FF: Functor<F>, arg1: Function1<A, B>, arg2: Function1<B, A>): EitherT<F, L, B> =
        EitherT.functor<F, L>(FF).run {
            this@imap.imap<A, B>(arg1, arg2) as EitherT<F, L, B>
        }

/**
 * Unlike the receiver-based functions, this one returns the lifted Kind-to-Kind function uncast.
 * The caller applies it to EitherT values later.
 */
fun <F, L, A, B> lift(FF: Functor<F>, arg0: Function1<A, B>): Function1<Kind<Kind<Kind<ForEitherT, F>, L>, A>, Kind<Kind<Kind<ForEitherT, F>, L>, B>> =
        EitherT.functor<F, L>(FF).lift<A, B>(arg0) as Function1<Kind<Kind<Kind<ForEitherT, F>, L>, A>, Kind<Kind<Kind<ForEitherT, F>, L>, B>>

fun <F, L, A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.unit(FF: Functor<F>): EitherT<F, L, Unit> =
        EitherT.functor<F, L>(FF).run {
            this@unit.unit<A>() as EitherT<F, L, Unit>
        }

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.fproduct(FF: Functor<F>, arg1: Function1<A, B>): EitherT<F, L, Tuple2<A, B>> =
        EitherT.functor<F, L>(FF).run {
            this@fproduct.fproduct<A, B>(arg1) as EitherT<F, L, Tuple2<A, B>>
        }

/**
 * The backticks are required because as is a Kotlin keyword, both in this declaration and in the
 * call below.
 */
fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.`as`(FF: Functor<F>, arg1: B): EitherT<F, L, B> =
        EitherT.functor<F, L>(FF).run {
            this@`as`.`as`<A, B>(arg1) as EitherT<F, L, B>
        }

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.tupleLeft(FF: Functor<F>, arg1: B): EitherT<F, L, Tuple2<B, A>> =
        EitherT.functor<F, L>(FF).run {
            // The type Tuple2<B, A> places arg1 first, while tupleRight below places it second.
            this@tupleLeft.tupleLeft<A, B>(arg1) as EitherT<F, L, Tuple2<B, A>>
        }

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.tupleRight(FF: Functor<F>, arg1: B): EitherT<F, L, Tuple2<A, B>> =
        EitherT.functor<F, L>(FF).run {
            this@tupleRight.tupleRight<A, B>(arg1) as EitherT<F, L, Tuple2<A, B>>
        }

fun <F, L, B, A : B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.widen(FF: Functor<F>): EitherT<F, L, B> =
        EitherT.functor<F, L>(FF).run {
            // The type parameters are declared as B, A : B, so the call passes them in that same
            // order.
            this@widen.widen<B, A>() as EitherT<F, L, B>
        }

// All other members come from the interface's default implementations.
fun <F, L> EitherT.Companion.functor(FF: Functor<F>): EitherTFunctor<F, L> =
        object : EitherTFunctor<F, L> {
            // Returns the Functor<F> captured by this call, so each instance keeps the argument it
            // was built with.
            override fun FF(): Functor<F> = FF
        }
