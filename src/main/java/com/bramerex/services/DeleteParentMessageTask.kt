/*
 * Deletes the parent message rows whose id equals the given id when the task is invoked.
 */
package com.bramerex.services

import com.bramerex.models.ParentMessageRepository
import com.vicpin.krealmextensions.delete

internal class DeleteParentMessageTask(private val id: Long) : () -> Unit {
    override fun invoke() {
        ParentMessageRepository().delete {
            equalTo("id", id)
        }
    }
}
