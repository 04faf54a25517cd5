/*
 * Loads the photo albums of one kid that have a given album type, newest first, as PhotoAlbum
 * objects.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toPhotoAlbum
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.PhotoAlbum
import com.vicpin.krealmextensions.query

internal class GetPhotoAlbumByTypeLambda(
    private val kidId: Long,
    private val imageAlbumType: ImageAlbumType
) : () -> List<PhotoAlbum> {
    override fun invoke(): List<PhotoAlbum> {
        // The sort by time runs in memory on the query result, before conversion, so the returned
        // list keeps that order.
        return ImageAlbumRepository()
            .query {
                // Both conditions must match: kidId is compared with the constructor value, and
                // photoType with the type's id rather than the enum itself.
                equalTo("kidId", kidId)
                    .equalTo("photoType", imageAlbumType.id)
            }
            .sortedByDescending { it.time }
            .map { it.toPhotoAlbum() }
    }
}
