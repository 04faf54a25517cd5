/*
 * Loads all stored videos whose kidId matches the constructor value and converts each one to
 * Video.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toVideo
import com.bramerex.models.Video
import com.bramerex.models.VideoRepository
import com.vicpin.krealmextensions.query

internal class GetVideosLambda(
    private val kidId: Long
) : () -> List<Video> {
    override fun invoke(): List<Video> {
        // Unlike the photo album lookups, no sort is applied, so the list keeps the order the
        // query returns.
        return VideoRepository()
            .query {
                equalTo("kidId", kidId)
            }
            .map { it.toVideo() }
    }
}
