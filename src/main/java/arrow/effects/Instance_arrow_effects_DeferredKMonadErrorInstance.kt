/*
 * Adds a DeferredK companion function that supplies a DeferredKMonadErrorInstance.
 */
package arrow.effects

/**
 * Each call creates a new anonymous object that implements the interface.
 */
fun DeferredK.Companion.monadError(): DeferredKMonadErrorInstance = object : DeferredKMonadErrorInstance {}
