/*
 * Builds a Coproduct comonad instance that wraps the two supplied comonads, one for each side.
 */
package arrow.data

import arrow.instances.CoproductComonadInstance
import arrow.typeclasses.Comonad

fun <F, G> Coproduct.Companion.comonad(CF: Comonad<F>, CG: Comonad<G>, dummy: Unit = Unit): CoproductComonadInstance<F, G> =
    object : CoproductComonadInstance<F, G> {
        // Returns the captured argument unchanged.
        override fun CF(): Comonad<F> = CF
        override fun CG(): Comonad<G> = CG
    }
