/*
 * Gives the ViewModelProvider a RemoteModel built from the four services it holds. The requested
 * modelClass is ignored and the result is cast to T unchecked, so it only fits requests for
 * RemoteModel.
 */
package com.bramerex.actors.remote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.ApiService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class RemoteModelFactory(
    val firebaseInstanceService: FirebaseInstanceService,
    val firebaseService: FirebaseService,
    val apiService: ApiService,
    val repositoryService: RepositoryService
): ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return RemoteModel(firebaseInstanceService, firebaseService, apiService, repositoryService) as T
    }
}
