/*
 * Reads every stored ParentMessageRepository record with the queryAll helper and converts each one
 * to a ParentMessage. If nothing is stored, it returns an empty list.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toParentMessage
import com.bramerex.models.ParentMessage
import com.bramerex.models.ParentMessageRepository
import com.vicpin.krealmextensions.queryAll

internal object GetParentMessagesLambda : () -> List<ParentMessage> {
    override fun invoke(): List<ParentMessage> {
        return ParentMessageRepository()
            .queryAll()
            .map {
                it.toParentMessage()
            }
    }
}
