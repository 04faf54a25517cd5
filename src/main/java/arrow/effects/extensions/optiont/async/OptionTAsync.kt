/*
 * Exposes each OptionTAsync operation as a top-level function: every function builds a new
 * instance with OptionT.async(AS), calls the matching member on it and casts the returned Kind
 * back to OptionT. No state is shared between calls.
 */
package arrow.effects.extensions.optiont.async

import arrow.Kind
import arrow.core.Either
import arrow.data.ForOptionT
import arrow.data.OptionT
import arrow.effects.extensions.OptionTAsync
import arrow.effects.typeclasses.Async
import kotlin.coroutines.CoroutineContext

fun <F, A> asyncF(AS: Async<F>, arg0: ((Either<Throwable, A>) -> Unit) -> Kind<Kind<ForOptionT, F>, Unit>): OptionT<F, A> =
        OptionT.async(AS).asyncF(arg0) as OptionT<F, A>

/**
 * run opens the instance's scope so its member continueOn is callable, and this@continueOn points
 * to the receiver rather than the instance.
 */
fun <F, A> Kind<Kind<ForOptionT, F>, A>.continueOn(AS: Async<F>, arg1: CoroutineContext): OptionT<F, A> =
        OptionT.async(AS).run { this@continueOn.continueOn(arg1) } as OptionT<F, A>

fun <F, A> delay(AS: Async<F>, arg0: CoroutineContext, arg1: () -> A): OptionT<F, A> =
        OptionT.async(AS).delay(arg0, arg1) as OptionT<F, A>

fun <F, A> invoke(AS: Async<F>, arg0: CoroutineContext, arg1: () -> A): OptionT<F, A> =
        OptionT.async(AS).invoke(arg0, arg1) as OptionT<F, A>

fun <F, A> defer(AS: Async<F>, arg0: CoroutineContext, arg1: () -> Kind<Kind<ForOptionT, F>, A>): OptionT<F, A> =
        OptionT.async(AS).defer(arg0, arg1) as OptionT<F, A>

fun <F> CoroutineContext.shift(AS: Async<F>): OptionT<F, Unit> =
        OptionT.async(AS).run { this@shift.shift() } as OptionT<F, Unit>

/**
 * A is given explicitly because never takes no argument to infer it from.
 */
fun <F, A> never(AS: Async<F>): OptionT<F, A> =
        OptionT.async(AS).never<A>() as OptionT<F, A>

// Builds an OptionTAsync instance on top of the given Async for F; all other members use the interface defaults.
fun <F> OptionT.Companion.async(AS: Async<F>): OptionTAsync<F> =
        object : OptionTAsync<F> {
            // Hands back the Async passed to async, captured by the anonymous object.
            override fun AS(): Async<F> = AS
        }
