/*
 * Top-level functions offer the MonadDefer operations for WriterT without needing an instance in
 * scope. Each one builds a new instance from the given MonadDefer of F and Monoid of W, using the
 * companion extension at the end. It then calls the method of the same name and casts the
 * higher-kinded result back to its concrete type. Nothing is cached or shared between calls.
 */
package arrow.effects.extensions.writert.monadDefer

import arrow.Kind
import arrow.core.Either
import arrow.core.Tuple2
import arrow.data.ForWriterT
import arrow.data.WriterT
import arrow.effects.extensions.WriterTMonadDefer
import arrow.effects.typeclasses.MonadDefer
import arrow.effects.typeclasses.MonadDeferCancellableContinuation
import arrow.typeclasses.MonadContinuation
import arrow.typeclasses.MonadErrorContinuation
import arrow.typeclasses.Monoid

/**
 * arg0 is passed on as a thunk and is never called here.
 */
fun <F, W, A> defer(MD: MonadDefer<F>, MM: Monoid<W>, arg0: () -> Kind<Kind<Kind<ForWriterT, F>, W>, A>): WriterT<F, W, A> =
  WriterT.monadDefer(MD, MM).defer(arg0) as WriterT<F, W, A>

fun <F, W, A> delay(MD: MonadDefer<F>, MM: Monoid<W>, arg0: () -> A): WriterT<F, W, A> =
  WriterT.monadDefer(MD, MM).delay(arg0) as WriterT<F, W, A>

fun <F, W, A> delay(MD: MonadDefer<F>, MM: Monoid<W>, arg0: Kind<Kind<Kind<ForWriterT, F>, W>, A>): WriterT<F, W, A> =
  WriterT.monadDefer(MD, MM).delay(arg0) as WriterT<F, W, A>

fun <F, W, A> invoke(MD: MonadDefer<F>, MM: Monoid<W>, arg0: () -> A): WriterT<F, W, A> =
  WriterT.monadDefer(MD, MM).invoke(arg0) as WriterT<F, W, A>

fun <F, W> lazy(MD: MonadDefer<F>, MM: Monoid<W>): WriterT<F, W, Unit> =
  WriterT.monadDefer(MD, MM).lazy() as WriterT<F, W, Unit>

/**
 * The thunk reports failure as an Either Left carrying a Throwable instead of throwing.
 */
fun <F, W, A> deferUnsafe(
  MD: MonadDefer<F>,
  MM: Monoid<W>,
  arg0: () -> Either<Throwable, A>
): WriterT<F, W, A> =
  WriterT.monadDefer(MD, MM).deferUnsafe(arg0) as WriterT<F, W, A>

/**
 * The result pairs the computation with a no-argument function, and the cast restores that Tuple2
 * shape.
 */
fun <F, W, B> bindingCancellable(
  MD: MonadDefer<F>,
  MM: Monoid<W>,
  arg0: suspend MonadDeferCancellableContinuation<Kind<Kind<ForWriterT, F>, W>, *>.() -> B
): Tuple2<Kind<Kind<Kind<ForWriterT, F>, W>, B>, () -> Unit> =
  WriterT.monadDefer(MD, MM).bindingCancellable(arg0) as Tuple2<Kind<Kind<Kind<ForWriterT, F>, W>, B>, () -> Unit>

fun <F, W, B> binding(
  MD: MonadDefer<F>,
  MM: Monoid<W>,
  arg0: suspend MonadContinuation<Kind<Kind<ForWriterT, F>, W>, *>.() -> B
): WriterT<F, W, B> = WriterT.monadDefer(MD, MM).binding(arg0) as WriterT<F, W, B>

fun <F, W, B> bindingCatch(
  MD: MonadDefer<F>,
  MM: Monoid<W>,
  arg0: suspend MonadErrorContinuation<Kind<Kind<ForWriterT, F>, W>, *>.() -> B
): WriterT<F, W, B> = WriterT.monadDefer(MD, MM).bindingCatch(arg0) as WriterT<F, W, B>

/**
 * The anonymous object overrides only MD and MM, and the other operations come from the
 * WriterTMonadDefer interface.
 */
fun <F, W> WriterT.Companion.monadDefer(MD: MonadDefer<F>, MM: Monoid<W>): WriterTMonadDefer<F, W> =
  object : WriterTMonadDefer<F, W> {
    // Returns the captured constructor argument.
    override fun MD(): MonadDefer<F> = MD

    override fun MM(): Monoid<W> = MM
  }
