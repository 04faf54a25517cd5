/*
 * Switches the wizard screen to step number. It recolours and reveals the header, sets the step's
 * message and picture, animates from the previous step's view to this one, and finally hands the
 * dark colour to reloadNextButton. Being a function value, the object can be stored by the
 * activity and called later. Every call looks its views up afresh through activity.findViewById.
 */
package com.bramerex.ui.wizard

import akme.Akme
import akme.animationListener
import akme.animationReveal
import akme.fromHtmlCompat
import akme.getStringByName
import akme.gone
import akme.visible
import akme.getThemeColor
import akme.getThemeDarkColor
import akme.getMonsterDrawableId
import androidx.core.widget.NestedScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bramerex.R

/**
 * number is the step, starting at 1. Themes, message resources and step views are all looked up
 * from it.
 */
class SetStep2Action(
    val activity: WizardActivity,
    private val number: Int,
    private val reloadNextButton: (darkColor: Int) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Themes are indexed from 0, so step 1 uses theme 0 and step 5 uses theme 4.
        val color = activity.resources.getThemeColor(theme = number - 1)
        val darkColor = activity.resources.getThemeDarkColor(theme = number - 1)

        activity.findViewById<LinearLayout>(R.id.wizard_header_logo).gone()
        activity.findViewById<LinearLayout>(R.id.wizard_header_message).visible()
        activity.findViewById<LinearLayout>(R.id.wizard_header_enjoy_it).gone()

        activity.findViewById<ImageView>(R.id.wizard_header_reveal)
            .animationReveal(animatorListener = Akme.animationListener(
                SetStep2RevealListener(this, color),
                SetStep2HideListener(this, color))
            ).start()

        // The bottom content is visible on step 5 only and hidden on every other step.
        activity.findViewById<NestedScrollView>(R.id.wizard_bottom_content).visible(number == 5)

        if (number == 5) {
            activity.reloadStep6()
        }

        // Messages of these steps are formatted with the entered name
        activity.findViewById<TextView>(R.id.wizard_message_text).text = when (number) {
            2, 3, 5, 6 -> {
                // The resource name is built from the step: step 3 reads wizard_step3_message with
                // the entered name as its format argument.
                Akme.fromHtmlCompat(activity.resources.getStringByName("wizard_step${number}_message",
                        activity.name))
            }

            else -> {
                Akme.fromHtmlCompat(activity.resources.getStringByName("wizard_step${number}_message"))
            }
        }

        activity.findViewById<ImageView>(R.id.wizard_message_placeholder).setBackgroundResource(
            activity.resources.getMonsterDrawableId(theme = number - 1))

        // Step 1 animates out of the welcome view. Every other step n animates from
        // stepsViews[n-2] to stepsViews[n-1], so step 4 goes from index 2 to index 3. getOrNull
        // passes null for an index out of range.
        activity.animateViews(
            if (number == 1)
                activity.findViewById<ScrollView>(R.id.wizard_content_welcome)
            else
                activity.stepsViews.getOrNull(index = number - 2),
            activity.stepsViews.getOrNull(index = number - 1))

        reloadNextButton(darkColor)
    }
}
