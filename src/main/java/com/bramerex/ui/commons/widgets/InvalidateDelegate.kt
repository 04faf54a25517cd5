/*
 * Property delegate for views: it stores a value and schedules a redraw on the next animation
 * frame whenever the value is set.
 */
package com.bramerex.ui.commons.widgets

import android.view.View

import kotlin.reflect.KProperty

class InvalidateDelegate<T : Any>(var value: T) {

    operator fun getValue(thisRef: View, property: KProperty<*>) = value

    operator fun setValue(thisRef: View, property: KProperty<*>, value: T) {
        this.value = value
        thisRef.postInvalidateOnAnimation()
    }
}
