/*
 * Integer-coded form of the grid; converting back throws NullPointerException when any code maps
 * to no selection.
 */
package com.bramerex.models

import kotlinx.serialization.Serializable

@Serializable
data class PixelGamePlain(
    val data: List<List<Int>>
): App {
    fun toPixelGame(): PixelGame {
        val game = data.map { line -> line.map { PixelSelection.apply(it)!! } }
        return PixelGame(game)
    }
}
