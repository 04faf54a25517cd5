/*
 * Drives the launcher activity and the wizard under Robolectric, idling the main looper after each
 * step, and checks which dialog the fragment manager holds under the tag "dialog" at each stage.
 * The first test registers another preferred home app so the launcher is not the default. It then
 * runs the wizard to its end and resumes the launcher, and walks through the reminder, the bottom
 * sheet and the default-launcher prompt in that order. The second test seeds fifteen openings and
 * then counts two more PIN entries. Both read and write the application's stored flags, so what
 * one step stores is what the next step checks.
 */
package com.bramerex.ui.launcher

import com.bramerex.enterPin
import akme.WizardInlineState
import akme.addRatingOpened
import akme.getHideRating
import akme.getRatingOpened
import akme.getReloadsUi
import akme.getWizardInlineShowed
import akme.getWizardShowed
import akme.isMyAppLauncherDefault
import akme.setHideRating
import akme.setWizardShowed
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.launcher.dialog.DefaultLauncherDialog
import com.bramerex.ui.launcher.dialog.RatingDialog
import com.bramerex.ui.launcher.dialog.WizardInlineDialog
import com.bramerex.ui.wizard.WizardActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The launcher's prompts: the inline-wizard reminder after the wizard, the default-launcher prompt and the rating. */
@RunWith(RobolectricTestRunner::class)
class LauncherPromptsTest {

    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun wizardEndReloadsTheLauncherShowsTheReminderThenTheDefaultLauncherPrompt() {
        // Must run before the launcher is built, so that the launcher already sees another
        // preferred home app when it starts.
        otherHomeApp()
        val launcher = Robolectric.buildActivity(BrameRexActivity::class.java).setup()
        idle()
        val activity = launcher.get()
        // The intent the launcher started first is reused to build the wizard activity, so the
        // wizard receives exactly what the launcher sent.
        val wizardIntent = shadowOf(activity).nextStartedActivity
        // Before the wizard ends, the apps list is empty or has no adapter yet; the elvis default
        // of 0 covers the second case.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.apps_recycler).adapter?.itemCount ?: 0)
        // Pausing mirrors the launcher going behind the wizard, and the later resume is where the
        // test expects the pending reloads to be consumed.
        launcher.pause()

        val wizard = Robolectric.buildActivity(WizardActivity::class.java, wizardIntent).setup().get()
        idle()
        // Moves the wizard directly to step 7, whose go-to-launcher button is clicked next; the
        // earlier steps are not exercised.
        wizard.setStep(7)
        idle()
        wizard.findViewById<View>(R.id.wizard_content_goto_launcher_button).performClick()
        // Clicking the button must both finish the wizard and record it as shown, and both must
        // hold before the launcher resumes.
        assertTrue(wizard.isFinishing && app.getWizardShowed())

        launcher.resume()
        idle()
        // On resume the reminder dialog holds the tag, the queue of pending UI reloads has been
        // drained, and the apps list has items.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("dialog") is WizardInlineDialog)
        assertTrue(app.getReloadsUi().isEmpty())
        assertTrue(activity.findViewById<RecyclerView>(R.id.apps_recycler).adapter!!.itemCount > 0)
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dismiss()
        idle()

        val sheet = BottomSheetBehavior.from(activity.findViewById<NestedScrollView>(R.id.launcher_bottom_content))
        // Expanding the sheet is expected to mark the inline wizard as showed, and collapsing it
        // marks it closed. Only after both does the default-launcher prompt take the same tag.
        sheet.state = BottomSheetBehavior.STATE_EXPANDED
        idle()
        assertEquals(WizardInlineState.ShowedWizardInlineState, app.getWizardInlineShowed())
        sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        idle()
        assertEquals(WizardInlineState.ClosedWizardInlineState, app.getWizardInlineShowed())

        // The cast fails the test if any other dialog holds the tag at this point.
        val prompt = activity.supportFragmentManager.findFragmentByTag("dialog") as DefaultLauncherDialog
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The prompt's positive button opens the system's default-apps settings screen.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun ratingShowsAfterMoreThanFifteenPinOpeningsUnlessHidden() {
        // Marks the wizard as done, so the launcher opens on its workspace instead of starting the
        // wizard.
        app.setWizardShowed()
        // Fifteen openings are recorded before start, so the next PIN entry brings the count to
        // 16.
        repeat(15) { app.addRatingOpened() }
        val activity = start()

        pin(activity)
        // At a count of 16 no rating dialog appears, while the next entry (17) opens it, so the
        // threshold lies between these two counts.
        assertFalse(activity.supportFragmentManager.findFragmentByTag("dialog") is RatingDialog)
        assertEquals(16, app.getRatingOpened())

        pin(activity)
        val rating = activity.supportFragmentManager.findFragmentByTag("dialog") as RatingDialog
        (rating.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(app.getHideRating())
        assertEquals("https://play.google.com/store/apps/details?id=com.bramerex", shadowOf(activity).nextStartedActivity.dataString)

        // A fresh launcher, started with the hide flag set, shows no rating after another PIN
        // entry.
        val again = start()
        pin(again)
        assertFalse(again.supportFragmentManager.findFragmentByTag("dialog") is RatingDialog)
    }

    /** A second home app, preferred, so this launcher is not the default one. */
    private fun otherHomeApp() {
        // Registers a home activity with a MAIN, HOME and DEFAULT filter and makes it the
        // preferred one; the final assert guards this precondition.
        val home = ComponentName("com.example.home", "com.example.home.Home")
        val filter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, filter)
        @Suppress("DEPRECATION")
        app.packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(home), home)
        assertFalse(app.isMyAppLauncherDefault())
    }

    private fun pin(activity: BrameRexActivity) {
        // Types into the launcher's PIN keyboard, then idles so that the launcher acts on the PIN
        // before the caller looks for dialogs.
        enterPin(activity.findViewById<PinView>(R.id.pin_keyboard))
        idle()
    }

    private fun start(): BrameRexActivity {
        val activity = Robolectric.buildActivity(BrameRexActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Runs the main-looper tasks that fall due within the next five seconds of simulated time, so
     * posted and delayed UI work settles; anything scheduled later stays pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
}
