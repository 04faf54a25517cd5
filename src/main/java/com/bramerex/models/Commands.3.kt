package com.bramerex.models

import android.graphics.Bitmap
import java.io.File
import java.io.InputStream

/**
 * Sealed, so an exhaustive `when` over Commands breaks at compile time when a new command is added
 * here.
 */
sealed class Commands {

    data class SavePhotoCommand(
        val kidId: Long = 1L,
        val inputStream: List<InputStream?>
    ) : Commands()

    data class SavePhotoFromCameraCommand(
        val kidId: Long = 1L,
        val bitmap: Bitmap
    ) : Commands()

    data class SavePhotoFromFileCommand(
        val kidId: Long = 1L, val file: File
    ) : Commands()


    data class SaveVideoFromCameraCommand(
        val kidId: Long = 1L, val file: File
    ) : Commands()

    data class SaveVideoFromFileCommand(
        val kidId: Long = 1L, val inputStream: InputStream
    ) : Commands()


    data class DeletePhotoCommand(val kidId: Long = 1L, val photoAlbum: PhotoAlbum) : Commands()

    data class LoadVideosCommand(val kidId: Long = 1L) : Commands()

    object LoadParentMessagesCommand : Commands()

    data class NewParentMessageCommand(val parentMessage: ParentMessage) : Commands()
    data class UpdateParentMessageCommand(
        val id: Long,
        val message: String
    ) : Commands()

    data class DeleteParentMessageCommand(val id: Long) : Commands()
    object LoadTemplatesPaintCommand : Commands()
    data class SaveTemplatePaintCommand(val bitmap: Bitmap) : Commands()
}
