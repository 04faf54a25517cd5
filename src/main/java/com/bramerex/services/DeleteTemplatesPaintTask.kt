/*
 * Deletes the paint template rows whose id equals the given id when the task is invoked.
 */
package com.bramerex.services

import com.bramerex.models.TemplatePaintRepository
import com.vicpin.krealmextensions.delete

internal class DeleteTemplatesPaintTask(private val id: Long) : () -> Unit {
    override fun invoke() {
        TemplatePaintRepository().delete {
            equalTo("id", id)
        }
    }
}
