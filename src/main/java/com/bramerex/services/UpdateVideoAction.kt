/*
 * Converts a Video to its repository form and saves it each time the action is invoked.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toVideoRepository
import com.bramerex.models.Video
import com.vicpin.krealmextensions.save

internal class UpdateVideoAction(private val video: Video) : () -> Unit {

    override fun invoke() {
        video.toVideoRepository().save()
    }
}
