/*
 * Supplies the launcher screen's view model to the lifecycle ViewModelProvider, holding the seven
 * services the model needs and passing them straight through to its constructor in this same
 * order.
 */
package com.bramerex.actors.launcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AlbumService
import com.bramerex.services.ApiService
import com.bramerex.services.ContextService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService

class LauncherModelFactory(
        val contextService: ContextService,
        val albumService: AlbumService,
        val eventsService: EventsService,
        val repositoryService: RepositoryService,
        val firebaseService: FirebaseService,
        val firebaseInstanceService: FirebaseInstanceService,
        val apiService: ApiService) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and always builds a LauncherModel; the cast to T is unchecked, so
     * requesting any other ViewModel class fails only where the result is used as that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = LauncherModel(
            contextService,
            albumService,
            eventsService,
            repositoryService,
            firebaseService,
            firebaseInstanceService,
            apiService
    ) as T

}
