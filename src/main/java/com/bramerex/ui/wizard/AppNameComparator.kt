/*
 * Orders items by their Application name using compareValues, so every item must be an Application
 * or the cast throws.
 */
package com.bramerex.ui.wizard

import com.bramerex.models.Application

import kotlin.comparisons.compareValues

/**
 * Compare for application name.
 */
class AppNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a1 = (o1 as Application)
        val a2 = (o2 as Application)
        return compareValues(a1.name, a2.name)
    }
}
