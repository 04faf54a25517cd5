/*
 * Returns every stored ColorByNumberRepository record, unfiltered and unconverted, as a list.
 */
package com.bramerex.services

import com.bramerex.models.ColorByNumberRepository
import com.vicpin.krealmextensions.queryAll

internal object ColorByNumbersQuery : () -> List<ColorByNumberRepository> {
	override fun invoke() = ColorByNumberRepository().queryAll()
}
