/*
 * Reads every stored template paint record and converts each one to a TemplatePaint, with no
 * filtering or sorting. If none exist, the list is empty.
 */
package com.bramerex.services

import com.bramerex.conversions.repository2app.toTemplatePaint
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintRepository
import com.vicpin.krealmextensions.queryAll

internal object GetTemplatesPaintLambda : () -> List<TemplatePaint> {
    override fun invoke(): List<TemplatePaint> = TemplatePaintRepository()
        .queryAll()
        .map { it.toTemplatePaint() }
}
