/*
 * Walks the framework-preference debug screen end to end. It turns logging on, writes a line,
 * opens the log screen from the intent that click starts, and checks that the line shows and that
 * the clear menu item leaves the empty-log text. It then toggles two flags, sets a code through
 * the EditText dialog, and checks that the show-all preference makes every promoted app visible
 * and queues an apps reload. Promoted rows are snapshotted before being forced hidden and are
 * written back in finally.
 */
package com.bramerex.ui.dev

import akme.checkStethoPermission
import akme.checkWriteLogsPermission
import akme.getPremCode
import akme.getReloadsUi
import akme.isShowAdsAlways
import akme.writeLog
import android.app.AlertDialog
import android.app.Application
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceFragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bramerex.R
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.ReloadUi
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The debug settings screen (framework preferences on R.xml.pref_dev) and its log screen. */
@RunWith(RobolectricTestRunner::class)
class DebugSettingsActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun debugSettingsWriteShowAndClearLogsSetFlagsCodeAndShowPromotedApps() {
        val activity = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup().get()
        idle()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        fun click(key: String) {
            // findPreference returns null for a key the screen lacks, which fails here with a
            // NullPointerException, so each key must match the preference XML.
            fragment.findPreference(key).performClick(fragment.preferenceScreen)
            idle()
        }

        click("pref_logs")
        assertTrue(app.checkWriteLogsPermission())
        app.writeLog("written by h10", "test")
        click("pref_show_logs")
        // The log screen is built from the intent the preference started, so it gets whatever
        // extras that click put on it.
        val log = Robolectric.buildActivity(LogActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(log.findViewById<TextView>(R.id.log_text).text.contains("written by h10"))
        shadowOf(log).clickMenuItem(R.id.action_clear)
        assertEquals(log.getString(R.string.log_empty), log.findViewById<TextView>(R.id.log_text).text.toString())

        click("pref_stetho")
        click("pref_ads_kids")
        assertTrue(app.checkStethoPermission() && app.isShowAdsAlways())

        click("pref_code")
        // This is the framework android.app.DialogFragment, found through the activity's framework
        // fragmentManager and not a support one.
        val dialog = (activity.fragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        findEdit(dialog.findViewById(android.R.id.content)).setText("h10-code")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("h10-code", app.getPremCode())

        val promoted = AppPromotedRepository().queryAll()
        try {
            // Every row is first forced hidden, so the all-visible check below can pass only
            // through the preference's own update.
            promoted.forEach { copy(it, AppPromotedStatus.AppPromotedHidden.code).save() }
            click("pref_show_all_apps_promoted")
            assertTrue(AppPromotedRepository().queryAll().all { it.status == AppPromotedStatus.AppPromotedVisible.code })
            assertTrue(app.getReloadsUi().contains(ReloadUi.AppsReloadUi))
        } finally {
            // Each snapshot keeps its own earlier status, so the seed returns as it was even if an
            // assertion failed.
            promoted.forEach { copy(it, it.status).save() }
        }
    }

    private fun copy(row: AppPromotedRepository, status: String) =
        AppPromotedRepository(row.id, row.appName, row.packageName, row.url, row.code, status)

    private fun findEdit(view: View): EditText =
        if (view is EditText) view else (0 until (view as ViewGroup).childCount).firstNotNullOf {
            runCatching { findEdit(view.getChildAt(it)) }.getOrNull()
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
