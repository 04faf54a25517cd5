/*
 * Pairs a file name with its PixelData and PixelGame; not serializable.
 */
package com.bramerex.models

data class PixelItemWithData(
    val file: String,
    val data : PixelData,
    val pixelGame: PixelGame,
) : App
