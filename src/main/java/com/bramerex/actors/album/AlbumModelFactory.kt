/*
 * Supplies ViewModelProvider with an AlbumModel built from the two held services whatever
 * modelClass is requested, which is why the cast is unchecked.
 */
package com.bramerex.actors.album

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class AlbumModelFactory(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = AlbumModel(albumService, repositoryService) as T
}
