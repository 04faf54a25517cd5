/*
 * Builds a PhotosEditorModel from the two services it holds, for any requested class, and casts it
 * to T without checking modelClass.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class PhotosEditorModelFactory(val albumService: AlbumService,
                               val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            PhotosEditorModel(albumService, repositoryService) as T
}
