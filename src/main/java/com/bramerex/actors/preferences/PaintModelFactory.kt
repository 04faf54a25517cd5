/*
 * Supplies the ViewModelProvider with a PaintModel built from the album and repository services
 * given at construction.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class PaintModelFactory(
  val albumService: AlbumService,
  val repositoryService: RepositoryService
) : ViewModelProvider.NewInstanceFactory() {

  /**
   * Returns a PaintModel whatever modelClass is requested, with an unchecked cast to T.
   */
  override fun <T : ViewModel?> create(modelClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    return PaintModel(albumService, repositoryService) as T
  }
}
