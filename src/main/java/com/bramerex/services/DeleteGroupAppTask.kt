/*
 * Deletes the group app rows whose id equals the given id when the task is invoked.
 */
package com.bramerex.services

import com.bramerex.models.GroupAppRepository
import com.vicpin.krealmextensions.delete

internal class DeleteGroupAppTask(private val id: Long) : () -> Unit {
    override fun invoke() {
        GroupAppRepository().delete {
            equalTo("id", id)
        }
    }
}
