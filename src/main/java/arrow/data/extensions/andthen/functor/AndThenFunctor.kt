/*
 * Exposes AndThen's Functor operations as top-level functions: each builds a fresh instance with
 * AndThen.functor(), runs the same-named member inside it, and casts the result back to a concrete
 * type.
 */
package arrow.data.extensions.andthen.functor

import arrow.Kind
import arrow.core.Tuple2
import arrow.data.AndThen
import arrow.data.ForAndThen
import arrow.data.extensions.AndThenFunctor

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.map(arg1: (A) -> B): AndThen<X, B> =
  AndThen.functor<X>().run {
    // Inside run, a bare this is the functor instance, so the label names this extension's Kind
    // receiver.
    this@map.map<A, B>(arg1) as AndThen<X, B>
  }

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.imap(arg1: (A) -> B, arg2: (B) -> A): AndThen<X, B> =
  AndThen.functor<X>().run {
    this@imap.imap<A, B>(arg1, arg2) as AndThen<X, B>
  }

fun <X, A, B> lift(arg0: (A) -> B): (Kind<Kind<ForAndThen, X>, A>) -> Kind<Kind<ForAndThen, X>, B> =
  AndThen.functor<X>().run {
    // Unlike the other wrappers, the result stays a function over Kind values and is not narrowed
    // to AndThen.
    lift<A, B>(arg0) as (Kind<Kind<ForAndThen, X>, A>) -> Kind<Kind<ForAndThen, X>, B>
  }

fun <X, A> Kind<Kind<ForAndThen, X>, A>.unit(): AndThen<X, Unit> =
  AndThen.functor<X>().run {
    this@unit.unit<A>() as AndThen<X, Unit>
  }

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.fproduct(arg1: (A) -> B): AndThen<X, Tuple2<A, B>> =
  AndThen.functor<X>().run {
    this@fproduct.fproduct<A, B>(arg1) as AndThen<X, Tuple2<A, B>>
  }

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.`as`(arg1: B): AndThen<X, B> =
  AndThen.functor<X>().run {
    // Because as is a Kotlin keyword, backticks are needed to declare and call it.
    this@`as`.`as`<A, B>(arg1) as AndThen<X, B>
  }

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.tupleLeft(arg1: B): AndThen<X, Tuple2<B, A>> =
  AndThen.functor<X>().run {
    this@tupleLeft.tupleLeft<A, B>(arg1) as AndThen<X, Tuple2<B, A>>
  }

fun <X, A, B> Kind<Kind<ForAndThen, X>, A>.tupleRight(arg1: B): AndThen<X, Tuple2<A, B>> =
  AndThen.functor<X>().run {
    this@tupleRight.tupleRight<A, B>(arg1) as AndThen<X, Tuple2<A, B>>
  }

fun <X, B, A : B> Kind<Kind<ForAndThen, X>, A>.widen(): AndThen<X, B> =
  AndThen.functor<X>().run {
    // Type arguments go in <B, A> order, matching this function's declaration, where A is a
    // subtype of B.
    this@widen.widen<B, A>() as AndThen<X, B>
  }

// A fresh instance that relies entirely on the interface's default implementations.
fun <X> AndThen.Companion.functor(): AndThenFunctor<X> =
  object : AndThenFunctor<X> {}
