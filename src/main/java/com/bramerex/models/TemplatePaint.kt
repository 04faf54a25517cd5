/*
 * Template paint record holding string data and its type; id defaults to null.
 */
package com.bramerex.models

class TemplatePaint(
    val id: Long? = null,
    val data: String,
    val templateType: TemplatePaintType
) : App
