/*
 * Animator callback that paints the wizard header with the given color and then hides the header
 * reveal view.
 */
package com.bramerex.ui.wizard

import akme.gone

import android.animation.Animator

import kotlinx.android.synthetic.main.activity_wizard.*

class SetStep2HideListener(private val step: SetStep2Action, private val color: Int) : (Animator?) -> Unit {
    override fun invoke(p1: Animator?) {
        step.activity.wizard_header.setBackgroundColor(color)
        step.activity.wizard_header_reveal.gone()
    }
}
