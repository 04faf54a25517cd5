/*
 * Gives DeferredK's companion an accessor for its effect type class instance.
 */
package arrow.effects

/**
 * Each call returns a new anonymous object that overrides nothing.
 */
fun DeferredK.Companion.effect(): DeferredKEffectInstance = object : DeferredKEffectInstance {}
