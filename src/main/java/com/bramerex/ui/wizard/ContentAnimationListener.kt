/*
 * Animator callback that makes the given scroll view visible, ignoring the animator argument.
 */
package com.bramerex.ui.wizard

import akme.visible
import android.animation.Animator
import android.widget.ScrollView

class ContentAnimationListener(private val view: ScrollView) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        view.visible()
    }

}
