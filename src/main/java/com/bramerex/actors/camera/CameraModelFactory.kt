/*
 * Builds CameraModel instances for the ViewModelProvider, passing in the services the factory
 * holds.
 */
package com.bramerex.actors.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class CameraModelFactory(val albumService: AlbumService, val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {

  override fun <T : ViewModel?> create(modelClass: Class<T>): T {
    // A CameraModel is returned whatever modelClass requests, so the cast is unchecked.
    @Suppress("UNCHECKED_CAST")
    return CameraModel(albumService, repositoryService) as T
  }

}
