/*
 * A sealed choice of angle, horizontal or vertical displacement, each holding one Float.
 */
package com.bramerex.ui.commons.widgets

sealed class DisplacementType(val value: Float) {
    data class Angle(val v: Float) : DisplacementType(v)
    data class Horizontal(val v: Float) : DisplacementType(v)
    data class Vertical(val v: Float) : DisplacementType(v)
}
