/*
 * Holds a palette and a grid of palette indices, serializable with kotlinx.serialization.
 */
package com.bramerex.models

import kotlinx.serialization.Serializable

@Serializable
data class PixelData(
    val colors: List<String>,
    val data: List<List<Int>>
): App {
    /**
     * Builds a game grid of the same shape with every cell idle.
     */
    fun emptyPixelGame() = PixelGame(
        data = data.map { row -> row.map { PixelSelection.IdleSelection } }
    )

    // Indices without a matching color map to "E"
    fun convertListToString() = data.map { row -> row.map { colors.getOrNull(it) ?: "E" } }

    fun getColor(row: Int, column: Int): Int? = data.getOrNull(row)?.getOrNull(column)
}
