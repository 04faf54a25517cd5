/*
 * Builds TemplatePaintDialogModel instances for the ViewModel provider with the repository and
 * album services given here. The requested modelClass is not consulted, and the cast to T is
 * unchecked.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class TemplatePaintDialogModelFactory(
    val repositoryService: RepositoryService,
    val albumService: AlbumService
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return TemplatePaintDialogModel(repositoryService, albumService) as T
    }
}
