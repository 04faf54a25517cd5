/*
 * Fetches the first KidRepository record that KidOneFilter matches on id 1, converted to a Kid, or
 * null if none exists.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toKid
import com.bramerex.models.Kid
import com.bramerex.models.KidRepository
import com.vicpin.krealmextensions.queryFirst

internal object KidQuery : () -> Kid? {

	// fetch kid with id=1, application user
	override fun invoke() = KidRepository().queryFirst(KidOneFilter)?.toKid()
}
