/*
 * Checks the apps and control tabs of the parents' area, and the limit dialog opened from the
 * wizard. Each test acts on real views under Robolectric and reads results back through
 * RepositoryService and the Realm extensions. Every test starts its own activity, follows each
 * action with idle, and reaches dialogs through the shared dialog, row, find and clickMenu
 * helpers. The private helpers openLimits, setPlayTime and setBedTime wrap the limit dialog, so
 * tests only name a day view and a value. Rows seeded with fixed ids, and kid limits a test
 * changes, are put back in finally blocks.
 */
package com.bramerex.ui.preferences

import com.bramerex.clickMenu
import com.bramerex.texts
import com.bramerex.row
import com.bramerex.find
import com.bramerex.dialog
import akme.isParentMessagesOnly
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.AppRepository
import com.bramerex.models.DayOfWeek
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.ParentMessageRepository
import com.bramerex.models.PlayLimits
import com.bramerex.models.PlayState
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.GroupsAppLayout
import com.bramerex.ui.commons.widgets.PlayAndBedTimeItemView
import com.bramerex.ui.commons.widgets.TypeMessage
import com.bramerex.ui.preferences.dialogs.AddParentMessageDialog
import com.bramerex.ui.preferences.dialogs.AppsDialogFragment
import com.bramerex.ui.preferences.dialogs.EditTextDialog
import com.bramerex.ui.preferences.dialogs.GroupAppsDialogFragment
import com.bramerex.ui.preferences.dialogs.LimitDialogFragment
import com.bramerex.ui.preferences.dialogs.ParentMessagesDialogFragment
import com.bramerex.ui.preferences.dialogs.SelectedGroupsDialog
import com.bramerex.ui.wizard.WizardActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.flexbox.FlexboxLayout
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The parents' area, apps and control tabs: groups, apps of a group, time limits, parent messages. */
@RunWith(RobolectricTestRunner::class)
class ParentsControlTest {

    @Test
    fun groupsDialogRenamesAndDeletesGroupsButNotTheDefaultAndAChosenGroupShowsItsApps() {
        // An installed promoted app is saved first so the groups card opens the groups dialog. The
        // other two rows give group 7701 a single app, Chess.
        AppPromotedRepository(7107L, "Promo", "org.promo71", status = AppPromotedStatus.AppPromotedInstalled.code).save()
        GroupAppRepository(7701L, "Games 7", 1L).save()
        AppRepository(7702L, "Chess", "org.chess7", "org.chess7.Main", 1L, 7701L).save()
        try {
            val activity = start()
            val chips = activity.findViewById<GroupsAppLayout>(R.id.groups_container)
            (0 until chips.childCount).map { chips.getChildAt(it) }.first { texts(it).contains("Games 7") }.performClick()
            idle()
            assertEquals(1, activity.findViewById<FlexboxLayout>(R.id.apps_container).childCount)

            activity.findViewById<View>(R.id.apps_card_groups_action).performClick()
            idle()
            // The recycler is looked up again on every use, because the dialog can rebuild its
            // list after a rename or delete.
            val recycler = { dialog<GroupAppsDialogFragment>(activity).dialog!!.findViewById<RecyclerView>(R.id.groups_dialog_recycler) }
            // The default group's options button is hidden, so it can be neither renamed nor
            // deleted from this dialog.
            assertEquals(View.GONE, row(recycler(), activity.getString(R.string.groups_default_name)).findViewById<View>(R.id.groups_options).visibility)

            row(recycler(), "Games 7").findViewById<View>(R.id.groups_options).performClick()
            // clickMenu picks an item from the popup menu opened by the options button.
            clickMenu(R.id.groups_menu_change_name)
            val name = dialog<EditTextDialog>(activity).dialog as AlertDialog
            find<EditText>(name.window!!.decorView).setText("Puzzles 7")
            name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            // groups() maps each stored group id to its name, so the rename is checked on the
            // exact row with id 7701. The chip row must show the new name too.
            assertEquals("Puzzles 7", groups()[7701L])
            assertTrue((0 until chips.childCount).any { texts(chips.getChildAt(it)).contains("Puzzles 7") })

            row(recycler(), "Puzzles 7").findViewById<View>(R.id.groups_options).performClick()
            clickMenu(R.id.groups_menu_delete)
            // Deleting from the menu removes group 7701 at once, while group 1 stays.
            assertFalse(groups().containsKey(7701L))
            assertTrue(groups().containsKey(1L))
        } finally {
            // Cleanup runs even after a failed assertion, deleting by the same fixed ids that were
            // seeded.
            AppPromotedRepository().delete { equalTo("id", 7107L) }
            GroupAppRepository().delete { equalTo("id", 7701L) }
            AppRepository().delete { equalTo("id", 7702L) }
        }
    }

    @Test
    fun appsDialogTicksAnInstalledAppIntoTheGroupAndUntickingDeletesIt() {
        // Registers a launcher activity labelled "Draw 7" in the shadow package manager, so it
        // appears as an installed app in the apps dialog.
        val component = ComponentName("org.draw7", "org.draw7.Main")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = "Draw 7"
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = start()
        val icons = { activity.findViewById<FlexboxLayout>(R.id.apps_container).childCount }
        // Lists the group id of every stored app row for the package: an empty list means not
        // saved, and two entries would mean a duplicate.
        val saved = { AppRepository().queryAll().filter { it.packageName == "org.draw7" }.map { it.groupId } }
        val before = icons()

        activity.findViewById<View>(R.id.apps_card_apps_action).performClick()
        idle()
        val recycler = dialog<AppsDialogFragment>(activity).dialog!!.findViewById<RecyclerView>(R.id.apps_dialog_recycler)
        row(recycler, "Draw 7").performClick()
        idle()
        // Ticking saves exactly one row, in group 1, and adds one icon to the apps container.
        assertEquals(listOf(1L), saved())
        assertEquals(before + 1, icons())

        // A second click on the same row unticks it, deleting the row and removing the icon again.
        row(recycler, "Draw 7").performClick()
        idle()
        assertEquals(emptyList<Long>(), saved())
        assertEquals(before, icons())
    }

    @Test
    fun limitsAreEditedForTheWeekOrPerDayWithTheirGroupsAndTheControlTabShowsThem() {
        val repository = RepositoryService()
        // Starts from a known all-week limit layout. The Tuesday group rows are copied out first
        // so the finally block can put them back.
        repository.saveKidAllWeek().unsafeRunSync()
        val tuesdayRows = PlayTimeGroupAppRepository().queryAll().filter { it.day == DayOfWeek.Tuesday.day }
        try {
            val activity = start()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
            idle()
            val limits = openLimits(activity, R.id.time_card)
            setPlayTime(limits, R.id.limit_dialog_every_week, activity.getString(R.string.hour_1))
            setBedTime(limits, R.id.limit_dialog_every_week, 20, 30)
            // The first stored limit holds the week values: 60 minutes for the one-hour choice,
            // and 20 × 60 + 30 = 1230 minutes for a 20:30 bed time.
            assertEquals(PlayLimits(60, 1230), repository.getKidOrCreate().unsafeRunSync().playLimits[0])

            // Sending Back closes the limit dialog, after which the time card shows the chosen
            // play time and bed time.
            limits.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            idle()
            assertEquals(activity.getString(R.string.hour_1), activity.findViewById<TextView>(R.id.time_card_play_time).text.toString())
            assertEquals("20:30", activity.findViewById<TextView>(R.id.time_card_bed_time).text.toString())

            val days = openLimits(activity, R.id.time_card)
            // Switching to per-day editing makes each weekday view editable on its own.
            days.findViewById<View>(R.id.limit_dialog_set_for_days).performClick()
            idle()
            setPlayTime(days, R.id.limit_dialog_tuesday, activity.getString(R.string.hours_2))
            val kid = repository.getKidOrCreate().unsafeRunSync()
            assertTrue(kid.setDaysIndividually)
            // The kid is flagged as set per day. The second stored limit, which the test expects
            // to be Tuesday's, holds 120 minutes for the two-hour choice.
            assertEquals(120, kid.playLimits[1].playTimeLimit)

            // Tells whether any stored row links Tuesday to group 1.
            val tuesday = { PlayTimeGroupAppRepository().queryAll().any { it.day == DayOfWeek.Tuesday.day && it.groupId == 1L } }
            val before = tuesday()
            // Opens Tuesday's group picker by clicking the Tuesday view, toggles the item whose
            // text is the default group's name, and confirms with OK. Each call flips that group's
            // link for Tuesday.
            val tickDefaultGroup = {
                days.findViewById<View>(R.id.limit_dialog_tuesday).performClick()
                idle()
                val groups = dialog<SelectedGroupsDialog>(activity).dialog as AlertDialog
                val default = activity.getString(R.string.groups_default_name)
                groups.listView.performItemClick(null, (0 until groups.listView.adapter.count).first { groups.listView.adapter.getItem(it) == default }, 0)
                groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
            }
            tickDefaultGroup()
            // The first toggle flips the link whatever its starting state, and the second one
            // brings it back.
            assertEquals(!before, tuesday())
            tickDefaultGroup()
            assertEquals(before, tuesday())

            days.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            idle()
            // With days set separately, the card shows the per-day label instead of a single time.
            assertEquals(activity.getString(R.string.days_individually), activity.findViewById<TextView>(R.id.time_card_play_time).text.toString())
        } finally {
            // Resets the week to zero limits and restores the all-week layout. It then replaces
            // the current Tuesday group rows with the copies taken before the test.
            repository.saveKidAllWeekTimes(PlayLimits(0, 0)).unsafeRunSync()
            repository.saveKidAllWeek().unsafeRunSync()
            PlayTimeGroupAppRepository().delete { equalTo("day", DayOfWeek.Tuesday.day) }
            tuesdayRows.forEach { it.save() }
        }
    }

    @Test
    fun wizardStepThreeEditsTheWeekLimitsAndShowsThem() {
        val repository = RepositoryService()
        repository.saveKidAllWeek().unsafeRunSync()
        try {
            // The same limit dialog is opened from the wizard's third step, with the wizard
            // activity built directly.
            val activity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
            idle()
            val limits = openLimits(activity, R.id.wizard_content_step_3_configure)
            setPlayTime(limits, R.id.limit_dialog_every_week, activity.getString(R.string.hours_2))
            limits.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            idle()
            // After Back, the wizard step shows the play time picked in the dialog.
            assertEquals(activity.getString(R.string.hours_2), activity.findViewById<TextView>(R.id.wizard_content_step_3_play_time).text.toString())
        } finally {
            // Zeroes the week limits again so other tests do not inherit two hours.
            repository.saveKidAllWeekTimes(PlayLimits(0, 0)).unsafeRunSync()
        }
    }

    @Test
    fun parentMessagesAreAddedWithATypeEditedWithTheirTypeAndDeletedAndOnlyMineIsStored() {
        // Deleting with an empty condition block clears the parent messages, so the single() calls
        // below see only this test's message.
        ParentMessageRepository().delete { }
        val activity = start()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
        idle()
        val only = activity.findViewById<View>(R.id.parent_messages_only)
        val wasOnly = activity.isParentMessagesOnly()
        // The only-parent-messages switch stores its new state as soon as it is clicked, without
        // waiting on the looper.
        only.performClick()
        assertEquals(!wasOnly, activity.isParentMessagesOnly())

        activity.findViewById<View>(R.id.parent_messages_action).performClick()
        idle()
        val messages = dialog<ParentMessagesDialogFragment>(activity).dialog!!
        messages.findViewById<View>(R.id.parent_messages_dialog_add).performClick()
        idle()
        // Spinner position 4 is the type the test expects to be stored with the bed-time play
        // state and shown as "At bed time".
        enterMessage(activity, "Brush your teeth", 4)
        val stored = RepositoryService().getParentMessages().unsafeRunSync().single()
        assertEquals(PlayState.BedTime, stored.playState)
        val recycler = messages.findViewById<RecyclerView>(R.id.parent_messages_dialog_recycler)
        assertTrue(texts(row(recycler, "Brush your teeth")).contains("At bed time"))

        // Editing goes through the row's options popup. It reopens the add dialog with the
        // message's current type already selected.
        row(recycler, "Brush your teeth").findViewById<View>(R.id.parent_message_options).performClick()
        clickMenu(R.id.parent_message_menu_change)
        assertEquals(4, find<Spinner>((dialog<AddParentMessageDialog>(activity).dialog as AlertDialog).window!!.decorView).selectedItemPosition)
        // Position 14 is a type with no play state. The edit must replace the text, clear the play
        // state and set the homework type, all on the same single row.
        enterMessage(activity, "Homework first", 14)
        val edited = RepositoryService().getParentMessages().unsafeRunSync().single()
        assertEquals(listOf("Homework first", null, TypeMessage.HomeworkTypeMessage), listOf(edited.message, edited.playState, edited.typeMessage))

        row(recycler, "Homework first").findViewById<View>(R.id.parent_message_options).performClick()
        clickMenu(R.id.parent_message_menu_change)
        // Reopening shows position 14 again; pressing the negative button closes the dialog
        // without saving.
        assertEquals(14, find<Spinner>((dialog<AddParentMessageDialog>(activity).dialog as AlertDialog).window!!.decorView).selectedItemPosition)
        (dialog<AddParentMessageDialog>(activity).dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()

        row(recycler, "Homework first").findViewById<View>(R.id.parent_message_options).performClick()
        // Deleting from the popup removes the last message from the store.
        clickMenu(R.id.parent_message_menu_delete)
        assertEquals(0, RepositoryService().getParentMessages().unsafeRunSync().size)
    }

    /**
     * Fills the open add-message dialog: the text goes in its only EditText, the type is chosen by
     * spinner position, and OK saves it.
     */
    private fun enterMessage(activity: FragmentActivity, text: String, type: Int) {
        val add = dialog<AddParentMessageDialog>(activity).dialog as AlertDialog
        find<EditText>(add.window!!.decorView).setText(text)
        find<Spinner>(add.window!!.decorView).setSelection(type)
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Clicks the given view and returns the limit dialog it opens. It works from any activity that
     * shows a LimitDialogFragment, which is why it takes a FragmentActivity.
     */
    private fun openLimits(activity: FragmentActivity, button: Int): android.app.Dialog {
        activity.findViewById<View>(button).performClick()
        idle()
        return dialog<LimitDialogFragment>(activity).dialog!!
    }

    /**
     * Clicks the play row of one day view and picks the item whose text equals title from the
     * choice dialog. It then checks the day view shows that title. The title must match an item
     * exactly, or first throws.
     */
    private fun setPlayTime(limits: android.app.Dialog, day: Int, title: String) {
        limits.findViewById<PlayAndBedTimeItemView>(day).findViewById<View>(R.id.play_and_bed_time_play_row).performClick()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.listView.performItemClick(null, (0 until choice.listView.adapter.count).first { choice.listView.adapter.getItem(it) == title }, 0)
        idle()
        assertEquals(title, limits.findViewById<PlayAndBedTimeItemView>(day).findViewById<TextView>(R.id.play_and_bed_time_play_time).text.toString())
    }

    /**
     * Clicks the bed-time row of one day view, sets the hour and minute on the time picker it
     * opens, and confirms with the positive button.
     */
    private fun setBedTime(limits: android.app.Dialog, day: Int, hour: Int, minute: Int) {
        limits.findViewById<PlayAndBedTimeItemView>(day).findViewById<View>(R.id.play_and_bed_time_bed_row).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Maps each stored group id to its name, reading the repository afresh on every call.
     */
    private fun groups() = RepositoryService().getGroupApps().unsafeRunSync().associate { it.id to it.name }

    private fun start(): PreferencesActivity {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Advances the main looper by two seconds, running every due task so dialogs and posted
     * updates settle between steps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}
