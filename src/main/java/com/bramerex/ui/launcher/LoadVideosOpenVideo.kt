/*
 * Binds a video and its position to the open action, deferring the call until invoked.
 */
package com.bramerex.ui.launcher

import com.bramerex.models.Video

internal class LoadVideosOpenVideo(
    private val action: OpenVideoAction,
    private val video: Video,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        action(video, position)
    }
}
