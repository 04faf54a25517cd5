/*
 * Extension on the DeferredK companion that returns an applicative instance.
 */
package arrow.effects

/**
 * Each call returns a new anonymous object, since the body is an object expression.
 */
fun DeferredK.Companion.applicative(): DeferredKApplicativeInstance = object : DeferredKApplicativeInstance {}
