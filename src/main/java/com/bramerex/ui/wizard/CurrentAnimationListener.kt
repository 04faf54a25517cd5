/*
 * Animator callback that makes the given view visible, ignoring the animator argument.
 */
package com.bramerex.ui.wizard

import akme.visible
import android.animation.Animator
import android.view.View

class CurrentAnimationListener(private val view: View) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        view.visible()
    }

}
