/*
 * Single-method callback interface; implementers decide what externalVideoAppUpdated triggers when
 * called.
 */
package com.bramerex.ui.video

interface KidsVideoListener {
    fun externalVideoAppUpdated()
}
