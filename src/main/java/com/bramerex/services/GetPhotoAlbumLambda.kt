/*
 * Loads all photo albums of one kid, whatever their type, and converts each one to PhotoAlbum.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toPhotoAlbum
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.PhotoAlbum
import com.vicpin.krealmextensions.query

internal class GetPhotoAlbumLambda(
    private val kidId: Long
) : () -> List<PhotoAlbum> {
    override fun invoke(): List<PhotoAlbum> {
        return ImageAlbumRepository()
            .query {
                // Only kidId filters the query; unlike GetPhotoAlbumByTypeLambda, photoType is not
                // checked, but the same time-descending sort follows.
                equalTo("kidId", kidId)
            }
            .sortedByDescending { it.time }
            .map { it.toPhotoAlbum() }
    }
}
