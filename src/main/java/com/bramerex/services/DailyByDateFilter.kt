package com.bramerex.services

import com.bramerex.models.DailyRepository
import io.realm.RealmQuery

/**
 * Description: filter for DailyRepository realm list to match a given date
 */
internal class DailyByDateFilter(private val year: Int, private val month: Int, private val day: Int) :
	(RealmQuery<DailyRepository>) -> Unit {

	// filter a Daily list to retrieve those registered the given date
	override fun invoke(query: RealmQuery<DailyRepository>) {
		// All three fields must match; values are compared as stored, so callers must pass the
		// same month numbering the dailies were saved with.
		query
			.equalTo("year", year)
			.equalTo("month", month)
			.equalTo("day", day)
	}
}
