/*
 * Drives the parents' preferences screen under Robolectric the way a parent would: clicking cards,
 * switching bottom-navigation tabs and answering dialogs. Each test then checks both the views and
 * the stored data. Every test builds a fresh activity through start, and each user action is
 * followed by idle so that posted work and dialog transactions finish before anything is read.
 * Dialogs are reached through the shared dialog, find, row and texts helpers. Rows a test adds to
 * the shared stores are removed again in finally blocks, so later tests see the same starting
 * data.
 */
package com.bramerex.ui.preferences

import com.bramerex.texts
import com.bramerex.row
import com.bramerex.find
import com.bramerex.dialog
import com.bramerex.all
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import akme.getPremCode
import akme.getPIN
import akme.isDebug
import akme.setPIN
import android.widget.Button
import akme.setDebug
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.CodesDatabase
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.save
import com.bramerex.models.TypeApplication
import com.bramerex.ui.preferences.dialogs.AboutDialogFragment
import com.bramerex.ui.preferences.dialogs.BrameRexAppsDialogFragment
import com.bramerex.ui.preferences.dialogs.PinDialogFragment
import com.bramerex.ui.preferences.dialogs.RedeemCodeDialog
import com.bramerex.ui.commons.widgets.PinView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.GroupsAppLayout
import com.bramerex.ui.preferences.dialogs.EditTextDialog
import com.bramerex.ui.preferences.dialogs.GroupAppsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The parents' area (PreferencesActivity) as the parent uses it: tabs, cards, dialogs. */
@RunWith(RobolectricTestRunner::class)
class ParentsAreaTest {

    @Test
    fun groupsDialogAsksUnpaidParentToPurchaseAndOpensWithAPromotedAppInstalled() {
        // Removing every promoted app with the installed status puts the parent in the unpaid
        // state. The groups card must then answer with the purchase message rather than the groups
        // dialog.
        val installed = AppPromotedStatus.AppPromotedInstalled.code
        AppPromotedRepository().delete { equalTo("status", installed) }
        val activity = start()
        activity.findViewById<TextView>(R.id.apps_card_groups_action).performClick()
        idle()
        // The purchase prompt is recognised only by its text anywhere inside the most recent
        // dialog's window.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(activity.getString(R.string.groups_purchase_message)))

        // Saving one installed promoted app is what lets the second click open the groups dialog.
        // The fixed id 7007 lets the finally block delete exactly this row even when an assertion
        // fails.
        AppPromotedRepository(7007L, "Promo", "org.promo7", status = installed).save()
        try {
            // The round trip through the control tab and back to the apps tab happens before the
            // card is clicked again, so the click is handled after the installed app exists.
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
            idle()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_apps
            idle()
            activity.findViewById<TextView>(R.id.apps_card_groups_action).performClick()
            idle()
            addGroupThroughTheDialog(activity)
        } finally {
            AppPromotedRepository().delete { equalTo("id", 7007L) }
        }
    }

    /**
     * Adds a group named "Homework 7" from inside an open groups dialog and checks that it reached
     * both the repository and the chips on screen. The caller must already have the groups dialog
     * showing.
     */
    private fun addGroupThroughTheDialog(activity: PreferencesActivity) {
        val groups = dialog<GroupAppsDialogFragment>(activity)
        groups.dialog!!.findViewById<View>(R.id.groups_dialog_add).performClick()
        idle()
        // The add button opens a second dialog for the name; its text field is the only EditText
        // the find helper has to locate.
        val name = dialog<EditTextDialog>(activity).dialog as AlertDialog
        find<EditText>(name.window!!.decorView).setText("Homework 7")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(RepositoryService().getGroupApps().unsafeRunSync().any { it.name == "Homework 7" })
        val chips = activity.findViewById<GroupsAppLayout>(R.id.groups_container)
        // A chip counts as shown when any text inside it contains the new name, since a chip may
        // hold more than one view.
        assertTrue((0 until chips.childCount).any { i -> texts(chips.getChildAt(i)).contains("Homework 7") })
    }

    @Test
    fun kidAppsDialogTurnsPaintOffAndOn() {
        val activity = start()
        activity.findViewById<View>(R.id.kl_apps_card).performClick()
        idle()
        val paint = activity.getString(R.string.paint_description)
        // Row is a lambda so that each click looks up the Paint row afresh in the dialog's
        // recycler, because the list can be rebuilt after a toggle.
        val row = { row(dialog<BrameRexAppsDialogFragment>(activity).dialog!!.findViewById(R.id.kl_apps_dialog_recycler), paint) }
        // Counts how many of the kid's stored apps are Paint entries. The test reads this count as
        // the disabled state, so it is expected to be 0 or 1.
        val disabled = { RepositoryService().getBrameRexApps(RepositoryService.kidId).unsafeRunSync()
            .count { it.typeApplication == TypeApplication.KidLauncherApplications.Paint } }
        val before = disabled()

        row().performClick()
        idle()
        // One click flips the state: starting from 0 the count must become 1, and starting from 1
        // it must become 0. The second click must bring back the starting value.
        assertEquals(if (before == 0) 1 else 0, disabled())
        row().performClick()
        idle()
        assertEquals(before, disabled())
    }

    @Test
    fun aboutRedeemsAGoodCodeAndLongPressTurnsOnTheDebugCard() {
        // Seeds an unused code GOOD7 under the parent node of the codes database, so the redeem
        // dialog has a valid code to accept.
        val codes = FirebaseDatabase.getInstance().reference.child(CodesDatabase.parentId)
        codes.child("GOOD7").setValue(CodesDatabase("GOOD7", false))
        val activity = start()
        // Debug is switched off first, so the long press at the end is what turns it on.
        activity.setDebug(false)
        activity.findViewById<View>(R.id.about_card).performClick()
        idle()
        val about = dialog<AboutDialogFragment>(activity).dialog!!
        // Tapping the profile picture inside the about dialog opens the redeem-code dialog.
        about.findViewById<View>(R.id.profile_image).performClick()
        idle()
        val redeem = dialog<RedeemCodeDialog>(activity).dialog as AlertDialog
        find<EditText>(redeem.window!!.decorView).setText("GOOD7")
        redeem.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // A good code is stored as the premium code and confirmed with a toast.
        assertEquals("GOOD7", activity.getPremCode())
        assertEquals("Code added successful", ShadowToast.getTextOfLatestToast())
        var used: CodesDatabase? = null
        // Reads the code node back once. The assertion expects the callback to have filled used
        // with a record marked as used.
        codes.child("GOOD7").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { used = snapshot.getValue(CodesDatabase::class.java) }
            override fun onCancelled(error: DatabaseError) = Unit
        })
        assertEquals(true, used?.used)

        // A long press on the same picture switches debug on. The tab round trip after it makes
        // the apps tab show the debug card.
        about.findViewById<View>(R.id.profile_image).performLongClick()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
        idle()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_apps
        idle()
        assertTrue(activity.isDebug())
        assertTrue(activity.findViewById<View>(R.id.debug_card).isShown)
    }

    @Test
    fun changePinChecksTheOldPinThenStoresTheNewOne() {
        val activity = start()
        // The stored PIN is set to 1234 so the test knows the old PIN it must type.
        activity.setPIN("1234")
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
        idle()
        activity.findViewById<View>(R.id.pin_card).performClick()
        idle()
        val dialog = dialog<PinDialogFragment>(activity).dialog!!
        val pin = dialog.findViewById<PinView>(R.id.pin_dialog_view)
        val message = dialog.findViewById<TextView>(R.id.pin_dialog_message)
        // Types digits on the PinView's keypad by matching each character to the button with that
        // text. The closing OK key is the button whose text is OK or, failing that, the last
        // button in the view. For example, enter("12") clicks "1", then "2", then OK.
        fun enter(digits: String) = (digits.map { it.toString() } + "OK").forEach { key ->
            all(pin).filterIsInstance<Button>().first { it.text == key || (key == "OK" && it == all(pin).filterIsInstance<Button>().last()) }.performClick()
        }

        // A wrong old PIN leaves the dialog asking for the current PIN; the right one moves it on
        // to ask for the new one.
        enter("9999")
        assertEquals(activity.getString(R.string.preferences_pin_current_pin_message), message.text.toString())
        enter("1234")
        assertEquals(activity.getString(R.string.preferences_pin_new_pin_message), message.text.toString())
        enter("5678")
        // After the new PIN is entered it is stored, and the dialog returns to its first prompt.
        assertEquals("5678", activity.getPIN())
        assertEquals(activity.getString(R.string.preferences_pin_current_pin_message), message.text.toString())
    }

    private fun start(): PreferencesActivity {
        // setup carries the activity through create, start and resume; the idle after it lets the
        // first tab finish loading.
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Runs the main looper's queued tasks, including those delayed by up to two seconds. This
     * ensures posted UI work and fragment transactions are done before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}
