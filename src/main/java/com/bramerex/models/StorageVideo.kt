/*
 * Maps video storage kinds to integer ids and back.
 */
package com.bramerex.models

sealed class StorageVideo(val id: Int) {
    object LocalStorageVideo : StorageVideo(1)
    object InternetStorageVideo : StorageVideo(2)
    object AlbumStorageVideo : StorageVideo(3)

    companion object {
        /**
         * Any id other than 1 or 2, including 0 or negative values, returns AlbumStorageVideo.
         */
        fun toStorageVideo(id: Int) = when (id) {
            LocalStorageVideo.id -> LocalStorageVideo
            InternetStorageVideo.id -> InternetStorageVideo
            else -> AlbumStorageVideo
        }
    }
}
