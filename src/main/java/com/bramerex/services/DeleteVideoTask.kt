/*
 * Deletes the stored video rows whose id matches the given video's id; the video's other fields
 * play no part.
 */
package com.bramerex.services

import com.bramerex.models.Video
import com.bramerex.models.VideoRepository
import com.vicpin.krealmextensions.delete

internal class DeleteVideoTask(private val video: Video) : () -> Unit {
    override fun invoke() {
        VideoRepository().delete {
            equalTo("id", video.id)
        }
    }
}
