/*
 * Animator callback that makes the given linear layout visible, ignoring the animator argument.
 */
package com.bramerex.ui.wizard

import akme.visible
import android.animation.Animator
import android.widget.LinearLayout

class HeaderAnimationListener(private val layout: LinearLayout) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        layout.visible()
    }
}
