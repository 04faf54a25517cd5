/*
 * Supplies ViewModelProvider with a GameViewModel built from the three services this factory
 * holds.
 */
package com.bramerex.actors.colorbynumber

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AssetService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService

class GameViewModelFactory(
        val assetService: AssetService,
        val jsonService: JsonService,
        val repositoryService: RepositoryService
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is never consulted: each call builds a new GameViewModel and casts it unchecked
     * to T.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return GameViewModel(
                assetService,
                jsonService,
                repositoryService) as T
    }
}
