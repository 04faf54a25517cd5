/*
 * Exposes DeferredK's applicative-error instance through an empty object inheriting every
 * behaviour from DeferredKApplicativeErrorInstance.
 */
package arrow.effects

/**
 * Each call builds a fresh anonymous object rather than reusing one.
 */
fun DeferredK.Companion.applicativeError(): DeferredKApplicativeErrorInstance =
  object : DeferredKApplicativeErrorInstance {}
