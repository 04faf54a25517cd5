/*
 * Animator callback that shows the wizard header reveal view and sets its background to the given
 * color.
 */
package com.bramerex.ui.wizard

import akme.visible

import android.animation.Animator

import kotlinx.android.synthetic.main.activity_wizard.*

class SetStep2RevealListener(private val step: SetStep2Action, private val color: Int) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        step.activity.wizard_header_reveal.visible()
        step.activity.wizard_header_reveal.setBackgroundColor(color)
    }
}
