/*
 * Creates VideoDialogModel instances for ViewModelProvider, handing each one the same two
 * services.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class VideoDialogModelFactory(
    val repositoryService: RepositoryService,
    val albumService: AlbumService
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is never checked, so the result is always a VideoDialogModel cast to T.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return VideoDialogModel(repositoryService, albumService) as T
    }
}
