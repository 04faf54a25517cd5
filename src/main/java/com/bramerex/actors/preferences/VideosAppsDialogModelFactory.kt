/*
 * Supplies VideosAppsDialogModel instances to ViewModelProvider with one shared AppService.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AppService

class VideosAppsDialogModelFactory(
    val appService: AppService
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored and the model is cast to T unchecked.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return VideosAppsDialogModel(appService) as T
    }
}
