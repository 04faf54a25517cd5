/*
 * Robolectric check that a freshly set-up WizardActivity opens on the welcome content with its
 * button shown and the next button gone.
 */
package com.bramerex.ui.wizard

import android.os.Looper
import android.view.View
import com.bramerex.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {

    @Test
    fun opensAtTheWelcomeStep() {
        val activity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        // Advances the main looper ten virtual seconds so work posted with a delay during setup
        // has run before any visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_welcome).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wizard_content_welcome_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wizard_content_next_button).visibility)
    }
}
