/*
 * Exposes DeferredKMonadDeferInstance through the DeferredK companion, creating a new object from
 * the interface's defaults on each call.
 */
package arrow.effects

fun DeferredK.Companion.monadDefer(): DeferredKMonadDeferInstance = object : DeferredKMonadDeferInstance {}
