/*
 * Offers EitherT's Contravariant operations as top-level extension functions. Each call builds a
 * new instance from the given Contravariant<F> through EitherT.contravariant. It runs the matching
 * interface method on the receiver and casts the Kind result back to EitherT.
 */
package arrow.data.extensions.eithert.contravariant

import arrow.Kind
import arrow.data.EitherT
import arrow.data.ForEitherT
import arrow.data.extensions.EitherTContravariant
import arrow.typeclasses.Contravariant

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.contramap(CF: Contravariant<F>, arg1: Function1<B, A>): EitherT<F, L, B> =
        EitherT.contravariant<F, L>(CF).run {
            // Inside run, a plain this is the typeclass instance, so the label selects the
            // extension receiver. The cast checks only the EitherT class, not its type arguments.
            this@contramap.contramap<A, B>(arg1) as EitherT<F, L, B>
        }

/**
 * The lifted function runs backwards: an A-to-B function gives one from EitherT values over B to
 * values over A.
 */
fun <F, L, A, B> lift1(CF: Contravariant<F>, arg0: Function1<A, B>): Function1<Kind<Kind<Kind<ForEitherT, F>, L>, B>, Kind<Kind<Kind<ForEitherT, F>, L>, A>> =
        EitherT.contravariant<F, L>(CF).lift<A, B>(arg0) as Function1<Kind<Kind<Kind<ForEitherT, F>, L>, B>, Kind<Kind<Kind<ForEitherT, F>, L>, A>>

fun <F, L, A, B> Kind<Kind<Kind<ForEitherT, F>, L>, A>.imap(CF: Contravariant<F>, arg1: Function1<A, B>, arg2: Function1<B, A>): EitherT<F, L, B> =
        EitherT.contravariant<F, L>(CF).run {
            this@imap.imap<A, B>(arg1, arg2) as EitherT<F, L, B>
        }

fun <F, L, A, B : A> Kind<Kind<Kind<ForEitherT, F>, L>, A>.narrow(CF: Contravariant<F>): EitherT<F, L, B> =
        EitherT.contravariant<F, L>(CF).run {
            this@narrow.narrow<A, B>() as EitherT<F, L, B>
        }

// All other members come from the interface's default implementations.
fun <F, L> EitherT.Companion.contravariant(CF: Contravariant<F>): EitherTContravariant<F, L> =
        object : EitherTContravariant<F, L> {
            override fun CF(): Contravariant<F> = CF
        }
