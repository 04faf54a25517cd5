/*
 * Builds SummaryModel instances for the ViewModel provider and hands each one the two services
 * given here. modelClass is never checked, so every request yields a SummaryModel.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class SummaryModelFactory(
    val eventsService: EventsService,
    val repositoryService: RepositoryService
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SummaryModel(eventsService, repositoryService) as T
    }
}
