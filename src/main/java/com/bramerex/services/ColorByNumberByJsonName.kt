/*
 * Looks up one stored ColorByNumberRepository record whose jsonName field equals the given name.
 */
package com.bramerex.services

import com.bramerex.models.ColorByNumberRepository
import com.vicpin.krealmextensions.queryFirst

internal class ColorByNumberByJsonName(private val jsonName: String) :
	() -> ColorByNumberRepository? {

	override fun invoke(): ColorByNumberRepository? {
		// Yields null when no stored record matches.
		return ColorByNumberRepository().queryFirst {
			equalTo("jsonName", jsonName)
		}
	}
}
