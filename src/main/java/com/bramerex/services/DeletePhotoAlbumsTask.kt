/*
 * Deletes the image album rows whose id equals the given id when the task is invoked.
 */
package com.bramerex.services

import com.bramerex.models.ImageAlbumRepository
import com.vicpin.krealmextensions.delete

internal class DeletePhotoAlbumsTask(private val id: Long) : () -> Unit {
    override fun invoke() {
        ImageAlbumRepository().delete {
            equalTo("id", id)
        }
    }
}
