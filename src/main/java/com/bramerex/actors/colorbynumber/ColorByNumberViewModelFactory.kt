/*
 * Hands the `ViewModelProvider` `ColorByNumberViewModel` instances built from the three services
 * this factory holds, because that view model has no no-argument constructor.
 */
package com.bramerex.actors.colorbynumber

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AssetService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService

class ColorByNumberViewModelFactory(
    val assetService: AssetService,
    val jsonService: JsonService,
    val repositoryService: RepositoryService
) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * `create` ignores `modelClass` and always builds a `ColorByNumberViewModel`, so the cast
     * holds only when that class was requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ColorByNumberViewModel(assetService, jsonService, repositoryService) as T
    }
}
