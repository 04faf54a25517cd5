/*
 * Supplies the view-model machinery with a GalleryDialogModel built from the two services it
 * holds.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

internal class GalleryDialogModelFactory(val repositoryService: RepositoryService
                                         , val albumService: AlbumService) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Ignores modelClass and casts the new GalleryDialogModel to whatever T was requested.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = GalleryDialogModel(repositoryService, albumService) as T
}
