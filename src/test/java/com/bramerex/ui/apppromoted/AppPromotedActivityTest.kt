/*
 * Drives AppPromotedActivity under Robolectric for the seeded "pixelcraft" row. It checks that the
 * page fills its title, description, icon and image, then that install and discard act only after
 * the PIN dialog is answered. The row's status is set to visible for the test and the saved copy
 * is written back in finally, so other tests still see the seed. start opens the page with the app
 * code as an intent extra, enterPin finds the PinView inside the "pin_dialog" fragment's
 * AlertDialog, and idle drains the main looper after each step that posts work.
 */
package com.bramerex.ui.apppromoted

import com.bramerex.find
import com.bramerex.enterPin
import akme.getReloadsUi
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bramerex.R
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.ReloadUi
import com.bramerex.ui.commons.widgets.PinView
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A promoted app's page, opened from its tile with the app's code (the seeded "pixelcraft"). */
@RunWith(RobolectricTestRunner::class)
class AppPromotedActivityTest {

    @Test
    fun pageShowsTheAppAndInstallOrDiscardGoBehindThePin() {
        val seeded = AppPromotedRepository().queryFirst { equalTo("code", "pixelcraft") }!!
        // The row is rebuilt with every seeded field kept and only the status changed to visible,
        // so the page shows it no matter how it was seeded.
        val row = AppPromotedRepository(seeded.id, seeded.appName, seeded.packageName, seeded.url, seeded.code, AppPromotedStatus.AppPromotedVisible.code)
        row.save()
        try {
            val activity = start()
            assertEquals("Pixel Craft", activity.findViewById<TextView>(R.id.app_promoted_title).text.toString())
            assertEquals(activity.getString(R.string.pixelcraft_description), activity.findViewById<TextView>(R.id.app_promoted_description).text.toString())
            assertNotNull(activity.findViewById<ImageView>(R.id.app_promoted_icon).drawable)
            assertNotNull(activity.findViewById<ImageView>(R.id.app_promoted_image).drawable)

            activity.findViewById<View>(R.id.app_promoted_install).performClick()
            idle()
            // Nothing may start before the PIN is entered; the install intent appears only after
            // enterPin.
            assertEquals(null, shadowOf(activity).nextStartedActivity)
            enterPin(activity)
            // The started intent's data is expected to be the store page for the app's package.
            assertEquals("https://play.google.com/store/apps/details?id=com.gadestudios.pixel_craft", shadowOf(activity).nextStartedActivity.dataString)

            activity.findViewById<View>(R.id.app_promoted_discard).performClick()
            idle()
            enterPin(activity)
            // Discarding is expected to do three things after the PIN: mark the row hidden, queue
            // AppsReloadUi so the launcher reloads its apps, and finish the page.
            assertEquals(AppPromotedStatus.AppPromotedHidden.code, AppPromotedRepository().queryFirst { equalTo("code", "pixelcraft") }!!.status)
            assertTrue(RuntimeEnvironment.getApplication().getReloadsUi().contains(ReloadUi.AppsReloadUi))
            assertTrue(activity.isFinishing)
        } finally {
            AppPromotedRepository(seeded.id, seeded.appName, seeded.packageName, seeded.url, seeded.code, seeded.status).save()
        }
    }

    private fun start(): AppPromotedActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppPromotedActivity::class.java)
            .putExtra(AppPromotedActivity.appPromotedKey, "pixelcraft")
        // setup runs create, start and resume, and the extra idle lets posted work finish before
        // the views are read.
        return Robolectric.buildActivity(AppPromotedActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun enterPin(activity: AppPromotedActivity) {
        // The fragment must exist under "pin_dialog" and hold an AlertDialog; anything else fails
        // here with a cast exception.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("pin_dialog") as DialogFragment).dialog as AlertDialog
        val pin = find<PinView>(dialog.findViewById(android.R.id.content))
        enterPin(pin)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
