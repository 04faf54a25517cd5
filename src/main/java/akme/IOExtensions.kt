package akme

import arrow.effects.IO
import arrow.effects.handleErrorWith

/**
 * f runs only when the IO runs. Any failure in f becomes error, and the original cause is
 * dropped. A null result is kept as a value.
 */
fun <A> orIO(error: Throwable, f: () -> A): IO<A> =
        IO { f() }.handleErrorWith { IO.raiseError(error) }

/**
 * Like orIO(error, f), with this as the error, but a null result also fails with this.
 */
fun <A> AkmeException.orIO(f: () -> A?): IO<A> =
        orIO(this) { f() ?: throw this }

/**
 * A failed IO carrying message, for a case that has no handling.
 */
fun <A> toIO(message: String): IO<A> = IO.raiseError(IllegalArgumentException(message))

/**
 * Fire and forget: the result is dropped and a failure is only logged.
 */
fun <A> IO<A>.unsafeRunAsyncWithLog() {
    unsafeRunAsync { result ->
        result.fold({ "Error running IO: ${it.message}".logE(it) }, {})
    }
}

/**
 * The result is dropped and only a failure reaches onError; an IO that onError returns (such as a
 * model's failure notification) is run too.
 */
fun <A> IO<A>.unsafeRunAsyncWithException(onError: (Throwable) -> Any?) {
    unsafeRunAsync { result ->
        result.fold({ (onError(it) as? IO<*>)?.unsafeRunAsyncWithLog() }, {})
    }
}
