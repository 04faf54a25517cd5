/*
 * Unwraps a Retrofit Response inside IO to its body. Any failure, including an HTTP error or a
 * missing body, is logged and surfaces as ApiException("Unexpected error").
 */
package akme

import arrow.effects.IO
import arrow.effects.handleErrorWith
import retrofit2.Response

fun <T> IO<Response<T>>.unwrap(): IO<T> =
        map {
            val body = it.body()
            if (!it.isSuccessful || body == null) {
                // handleErrorWith below catches this too, so the "No body" message never reaches
                // callers.
                throw AkmeException.ApiException("No body")
            }
            body
        }.handleErrorWith {
            "Unexpected error".logE(it)
            IO.raiseError<T>(AkmeException.ApiException("Unexpected error"))
        }
