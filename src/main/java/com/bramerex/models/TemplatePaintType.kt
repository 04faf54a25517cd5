/*
 * Maps integer ids to the two template paint types; apply returns the path type for any id other
 * than 1.
 */
package com.bramerex.models

sealed class TemplatePaintType(val id: Int) {
    object PathTemplatePaintType : TemplatePaintType(0)
    object TextTemplatePaintType : TemplatePaintType(1)

    companion object {
        fun apply(id: Int): TemplatePaintType =
            when(id) {
                1 -> TextTemplatePaintType
                else -> PathTemplatePaintType
            }
    }
}
