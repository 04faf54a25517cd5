/*
 * Exposes a DeferredKMonadInstance through the DeferredK companion object.
 */
package arrow.effects

/**
 * Each call returns a new object that relies on the interface's default members.
 */
fun DeferredK.Companion.monad(): DeferredKMonadInstance = object : DeferredKMonadInstance {}
