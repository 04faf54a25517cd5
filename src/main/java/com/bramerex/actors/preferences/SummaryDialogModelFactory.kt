/*
 * Builds a SummaryDialogModel from the two services it holds, for any requested class, and casts
 * it to T without checking modelClass.
 */
package com.bramerex.actors.preferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService

class SummaryDialogModelFactory(val eventsService: EventsService,
                                val repositoryService: RepositoryService) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            SummaryDialogModel(eventsService, repositoryService) as T
}
