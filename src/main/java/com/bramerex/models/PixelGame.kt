/*
 * Holds an immutable grid of pixel selections, reads one cell with null-safe lookups, returns an
 * edited copy instead of mutating, and converts to an integer-coded plain grid of the same shape.
 */
package com.bramerex.models

import akme.zipIndex
import kotlinx.serialization.Serializable

@Serializable
data class PixelGame (
    val data: List<List<PixelSelection>>
): App {
    /**
     * Returns null instead of throwing when row or column is out of range.
     */
    fun getSelection(row: Int, column: Int) = data.getOrNull(row)?.getOrNull(column)

    fun setSelection(row: Int, column: Int, newSelection: PixelSelection): PixelGame {
        val newData = data.zipIndex().map { (line, rowIndex) ->
            line.zipIndex().map { (selection, columnIndex) ->
                when (rowIndex == row && columnIndex == column) {
                    true -> newSelection

                    else -> selection
                }
            }
        }

        return PixelGame(newData)
    }

    fun toPixelGamePlain(): PixelGamePlain {
        val gamePlain = data.map { line -> line.map { it.code } }
        return PixelGamePlain(gamePlain)
    }
}
