/*
 * Top-level functions that let callers use NonEmptyList monad operations without bringing an
 * instance into scope first. Each function gets an instance from monad(), calls the operation of
 * the same name inside run, and casts the Kind result back to NonEmptyList. No state is shared
 * between calls, because monad() creates a new anonymous object every time. All behaviour comes
 * from the default methods of NonEmptyListMonad.
 */
package arrow.data.extensions.nonemptylist.monad

import arrow.Kind
import arrow.core.Either
import arrow.core.Eval
import arrow.core.Tuple2
import arrow.data.ForNonEmptyList
import arrow.data.NonEmptyList
import arrow.data.extensions.NonEmptyListMonad
import arrow.typeclasses.MonadContinuation

/**
 * Inside run the monad is the implicit receiver, so the call resolves to its member extension
 * flatMap rather than to this top-level one, and it does not recurse. The cast succeeds only when
 * the instance returns a real NonEmptyList; any other Kind would throw ClassCastException at
 * runtime.
 */
fun <A, B> Kind<ForNonEmptyList, A>.flatMap(arg1: (A) -> Kind<ForNonEmptyList, B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@flatMap.flatMap<A, B>(arg1) as NonEmptyList<B>
  }

/**
 * The unqualified tailRecM below resolves to the instance's member, not to this function, because
 * members of the run receiver are looked up before top-level declarations.
 */
fun <A, B> tailRecM(arg0: A, arg1: (A) -> Kind<ForNonEmptyList, Either<A, B>>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    tailRecM<A, B>(arg0, arg1) as NonEmptyList<B>
  }

fun <A, B> Kind<ForNonEmptyList, A>.map(arg1: (A) -> B): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@map.map<A, B>(arg1) as NonEmptyList<B>
  }

fun <A, B> Kind<ForNonEmptyList, A>.ap(arg1: Kind<ForNonEmptyList, (A) -> B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@ap.ap<A, B>(arg1) as NonEmptyList<B>
  }

fun <A> Kind<ForNonEmptyList, Kind<ForNonEmptyList, A>>.flatten(): NonEmptyList<A> =
  NonEmptyList.monad().run {
    this@flatten.flatten<A>() as NonEmptyList<A>
  }

fun <A, B> Kind<ForNonEmptyList, A>.followedBy(arg1: Kind<ForNonEmptyList, B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@followedBy.followedBy<A, B>(arg1) as NonEmptyList<B>
  }

fun <A, B> Kind<ForNonEmptyList, A>.followedByEval(arg1: Eval<Kind<ForNonEmptyList, B>>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@followedByEval.followedByEval<A, B>(arg1) as NonEmptyList<B>
  }

/**
 * The result type is NonEmptyList<A>, so the elements keep type A and the B values produced by
 * arg1 do not appear in it.
 */
fun <A, B> Kind<ForNonEmptyList, A>.effectM(arg1: (A) -> Kind<ForNonEmptyList, B>): NonEmptyList<A> =
  NonEmptyList.monad().run {
    this@effectM.effectM<A, B>(arg1) as NonEmptyList<A>
  }

fun <A, B> Kind<ForNonEmptyList, A>.forEffect(arg1: Kind<ForNonEmptyList, B>): NonEmptyList<A> =
  NonEmptyList.monad().run {
    this@forEffect.forEffect<A, B>(arg1) as NonEmptyList<A>
  }

fun <A, B> Kind<ForNonEmptyList, A>.forEffectEval(arg1: Eval<Kind<ForNonEmptyList, B>>): NonEmptyList<A> =
  NonEmptyList.monad().run {
    this@forEffectEval.forEffectEval<A, B>(arg1) as NonEmptyList<A>
  }

fun <A, B> Kind<ForNonEmptyList, A>.mproduct(arg1: (A) -> Kind<ForNonEmptyList, B>): NonEmptyList<Tuple2<A, B>> =
  NonEmptyList.monad().run {
    this@mproduct.mproduct<A, B>(arg1) as NonEmptyList<Tuple2<A, B>>
  }

/**
 * Both branches are passed as functions, so the instance decides which of them gets invoked.
 */
fun <B> Kind<ForNonEmptyList, Boolean>.ifM(arg1: () -> Kind<ForNonEmptyList, B>, arg2: () -> Kind<ForNonEmptyList, B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@ifM.ifM<B>(arg1, arg2) as NonEmptyList<B>
  }

fun <A, B> Kind<ForNonEmptyList, Either<A, B>>.selectM(arg1: Kind<ForNonEmptyList, (A) -> B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@selectM.selectM<A, B>(arg1) as NonEmptyList<B>
  }

fun <A, B> Kind<ForNonEmptyList, Either<A, B>>.select(arg1: Kind<ForNonEmptyList, (A) -> B>): NonEmptyList<B> =
  NonEmptyList.monad().run {
    this@select.select<A, B>(arg1) as NonEmptyList<B>
  }

/**
 * The block runs as a suspend lambda with a MonadContinuation receiver, and the A it returns is
 * wrapped in a NonEmptyList.
 */
fun <A> binding(arg0: suspend MonadContinuation<ForNonEmptyList, *>.() -> A): NonEmptyList<A> =
  NonEmptyList.monad().run {
    binding<A>(arg0) as NonEmptyList<A>
  }

// Instance relying entirely on the default implementations of NonEmptyListMonad.
fun NonEmptyList.Companion.monad(): NonEmptyListMonad =
  object : NonEmptyListMonad {}
