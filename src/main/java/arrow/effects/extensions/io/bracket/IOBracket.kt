package arrow.effects.extensions.io.bracket

import arrow.Kind
import arrow.effects.ForIO
import arrow.effects.IO
import arrow.effects.extensions.IOBracket
import arrow.effects.typeclasses.ExitCase

/**
 * Acquires [A] from this [IO], runs [arg2] over it and then releases it with [arg1],
 * which also receives the [ExitCase] of the use step.
 */
fun <A, B> Kind<ForIO, A>.bracketCase(arg1: (A, ExitCase<Throwable>) -> Kind<ForIO, Unit>, arg2: (A) -> Kind<ForIO, B>): IO<B> =
        IO.bracket().bracketCase(this, arg1, arg2)

/**
 * Acquires [A] from this [IO], runs [arg2] over it and then releases it with [arg1].
 *
 * @param arg1 is the effect that releases the acquired [A] resource.
 * @param arg2 is the action to bind over the acquired [A] resource.
 * */
fun <A, B> Kind<ForIO, A>.bracket(arg1: (A) -> Kind<ForIO, Unit>, arg2: (A) -> Kind<ForIO, B>): IO<B> =
        IO.bracket().bracket(this, arg1, arg2)

/**
 * Makes this [IO] uncancelable.
 */
fun <A> Kind<ForIO, A>.uncancelable(): IO<A> =
        IO.bracket().uncancelable(this) as IO<A>

/**
 * Runs this [IO] and then always runs the [arg1] finalizer.
 */
fun <A> Kind<ForIO, A>.guarantee(arg1: Kind<ForIO, Unit>): IO<A> =
        IO.bracket().guarantee(this, arg1)

/**
 * Runs this [IO] and then runs the [arg1] finalizer, which depends on the [ExitCase].
 *
 * See [bracketCase] for the more general operator.
 */
fun <A> Kind<ForIO, A>.guaranteeCase(arg1: (ExitCase<Throwable>) -> Kind<ForIO, Unit>): IO<A> =
        IO.bracket().guaranteeCase(this, arg1)

/**
 * Every IOBracket member must have a default body, since this object adds none. A new instance is
 * created on each call, and every extension above calls it once per use, so these objects hold no
 * state shared between operations.
 */
fun IO.Companion.bracket(): IOBracket = object : IOBracket {}
