package com.bramerex.ui.wizard

import akme.gone
import android.animation.Animator
import android.view.View

/**
 * Hides the outgoing view when its animation callback fires.
 */
class OldAnimationListener(private val view: View) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        view.gone()
        //Reset the animated properties so the view can be shown again
        view.translationX = 0f
        view.alpha = 1f
    }
}
