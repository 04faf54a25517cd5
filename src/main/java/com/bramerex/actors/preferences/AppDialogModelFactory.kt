/*
 * Supplies the view model provider with an AppDialogModel built from the two services. modelClass
 * is ignored, and the result is cast to T.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.AppService
import com.bramerex.services.RepositoryService

class AppDialogModelFactory(
    val appService: AppService,
    val repositoryService: RepositoryService
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return AppDialogModel(appService, repositoryService) as T
    }

}
