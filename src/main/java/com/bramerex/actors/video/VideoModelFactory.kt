/*
 * Builds a VideoModel from the two services it holds; create ignores modelClass and returns a new
 * VideoModel cast to T for any requested class.
 */
package com.bramerex.actors.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class VideoModelFactory(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoModel(albumService, repositoryService) as T
}
