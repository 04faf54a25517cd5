/*
 * Closed set of album image kinds, each with a fixed integer id, and a lookup from a stored id
 * back to its kind.
 */
package com.bramerex.models

sealed class ImageAlbumType(val id: Int) {
    object Photo: ImageAlbumType(1)
    object Paint: ImageAlbumType(2)
    object PhotoEditor: ImageAlbumType(3)

    companion object {
        /**
         * Any id other than 2 or 3, such as 0 or 9, falls back to Photo, so this never fails.
         */
        fun toImageAlbumType(id: Int): ImageAlbumType {
            return when (id) {
                Paint.id -> Paint
                PhotoEditor.id -> PhotoEditor
                else -> Photo
            }
        }
    }
}
