/*
 * Converts a Kid to its repository form, always with id 1, and creates or updates it when invoked.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toRepository
import com.bramerex.models.Kid
import com.vicpin.krealmextensions.createOrUpdate

internal class SaveKidAction(private val kid: Kid) : () -> Unit {

    override fun invoke() {
        kid.toRepository(1L).createOrUpdate()
    }
}
