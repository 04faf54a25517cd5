/*
 * Swaps the PIN keyboard for the PIN menu using two animation groups played one after the other.
 * The keyboard moves up and fades out, and only after it ends does the menu move up from below and
 * fade in.
 */
package com.bramerex.ui.launcher

import akme.Akme
import akme.AnimationInfo
import akme.animateObjectsPlayTogether
import akme.animationEnd
import akme.animationStart
import akme.invisible
import akme.visible
import android.animation.AnimatorSet
import android.widget.LinearLayout
import com.bramerex.R
import com.bramerex.ui.commons.widgets.PinView

class LoadPinMenuAction(
    private val activity: BrameRexActivity
) : () -> Unit {
    override fun invoke() {

        // Slide the keyboard out, then reset it so it can be shown again later
        val animatorKeyboard = activity.findViewById<PinView>(R.id.pin_keyboard).animateObjectsPlayTogether(
            listOf(
                AnimationInfo.TranslationY(200L, 0f, -100f),
                AnimationInfo.FadeOut(200L)
            ),
            animatorListener = Akme.animationEnd {
                // Hiding before alpha and translation are restored keeps the restored keyboard
                // from showing again on screen.
                activity.findViewById<PinView>(R.id.pin_keyboard).invisible()
                activity.findViewById<PinView>(R.id.pin_keyboard).alpha = 1f
                activity.findViewById<PinView>(R.id.pin_keyboard).translationY = 0f
            })
        val animatorMenu = activity.findViewById<LinearLayout>(R.id.pin_menu).animateObjectsPlayTogether(
            listOf(
                AnimationInfo.TranslationY(200L, 100f, 0f),
                AnimationInfo.FadeIn(200L)
            ),
            animatorListener = Akme.animationStart {
                // The menu is made visible when its animation starts; otherwise the fade-in would
                // run on an invisible view.
                activity.findViewById<LinearLayout>(R.id.pin_menu).visible()
            })
        AnimatorSet().apply {
            playSequentially(animatorKeyboard, animatorMenu)
        }.start()
    }

}
