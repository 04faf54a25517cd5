/*
 * Fetches the first stored video whose id equals the constructor id and converts it to Video, or
 * returns null when no video matches.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toVideo
import com.bramerex.models.Video
import com.bramerex.models.VideoRepository
import com.vicpin.krealmextensions.queryFirst

internal class GetVideoLambda(private val id: Long) : () -> Video? {
    override fun invoke(): Video? =
        VideoRepository().queryFirst { equalTo("id", id) }?.toVideo()
}
