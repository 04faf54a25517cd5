/*
 * A developer settings screen. The activity hosts a PreferenceFragment that loads the pref_dev
 * preference XML and attaches an action to each key. Checkboxes for logs, Stetho and kids ads pass
 * their new Boolean to setter extensions on the host activity. Clicks open the log screen, show
 * the code dialog, or send a command through DebugModel and then call addReloadUi. Summaries for
 * the code and the server id are filled once, in onCreate. The up arrow finishes the activity.
 */
package com.bramerex.ui.dev

import akme.addReloadUi
import akme.checkWriteLogsPermission
import akme.getAndroidId
import akme.getPremCode
import akme.setShowAdsAlways
import akme.setStethoPermission
import akme.setWriteLogsPermission
import akme.unsafeRunAsyncWithLog

import android.content.Intent
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.view.MenuItem

import com.bramerex.R
import com.bramerex.actors.debug.DebugModel
import com.bramerex.models.Commands
import com.bramerex.models.ReloadUi
import com.bramerex.services.RepositoryService
import com.bramerex.ui.dev.dialogs.SetCodeDialog

/**
 * A [PreferenceActivity] that presents a set of application settings.
 */
class DebugSettingsActivity : AppCompatPreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()

        // replace, rather than add, means that when the activity is recreated, the fragment the
        // framework restores is swapped for a fresh one instead of being stacked under it.
        fragmentManager
                .beginTransaction()
                .replace(android.R.id.content, GeneralPreferenceFragment())
                .commit()

    }

    /**
     * Set up the action bar, if there is one.
     */
    private fun setupActionBar() {
        // If there is no action bar, no up arrow appears, and the home item handled in
        // onOptionsItemSelected is never delivered.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    /**
     * This fragment shows general preferences only.
     */
    class GeneralPreferenceFragment : PreferenceFragment() {

        /**
         * Each fragment instance builds its own DebugModel over a new RepositoryService; only the
         * show-all-apps-promoted click uses it.
         */
        val debugModel = DebugModel(RepositoryService())

        /**
         * These keys must exist in R.xml.pref_dev. Several lookups below use the result of
         * findPreference directly, without a null check or safe cast.
         */
        private val prefLogs = "pref_logs"
        private val prefShowLogs = "pref_show_logs"
        private val prefCode = "pref_code"
        private val prefStetho = "pref_stetho"
        private val prefAdsKids = "pref_ads_kids"
        private val prefServerId = "pref_server_id"
        private val prefShowAllAppsPromoted: String = "pref_show_all_apps_promoted"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_dev)
            setHasOptionsMenu(true)

            // Sets the logs checkbox from checkWriteLogsPermission, so the box reflects that check
            // instead of only the stored preference value.
            reloadLogs()
            (findPreference(prefLogs) as? CheckBoxPreference)?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                // o is the proposed new value. A non-Boolean value is skipped. Returning true lets
                // the checkbox keep and store the change either way.
                override fun onPreferenceChange(preference: Preference, o: Any?): Boolean {

                    ((o as? Boolean)?.let { activity.setWriteLogsPermission(it) })

                    return true
                }
            }
            // Opens LogActivity.
            findPreference(prefShowLogs).onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    startActivity(Intent(activity, LogActivity::class.java))

                    return true
                }
            }

            (findPreference(prefStetho) as? CheckBoxPreference)?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, o: Any?): Boolean {
                    ((o as? Boolean)?.let { activity.setStethoPermission(it) })
                    return true
                }
            }

            // The summary reads "Code added" only when getPremCode returns a non-empty string. For
            // a null code, null?.isEmpty() is null, and null == false is false, so the summary
            // shows "No code"; an empty code gives the same result.
            findPreference(prefCode).summary = if (activity.getPremCode()?.isEmpty() == false) "Code added" else "No code"
            // Falls back to "No context" when the activity or the id it returns is null.
            findPreference(prefServerId).summary = activity?.getAndroidId() ?: "No context"
            findPreference(prefCode).onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // A new SetCodeDialog is shown on every click under the tag "dialog".
                    val dialog = SetCodeDialog()
                    dialog.show(fragmentManager, "dialog")
                    return true
                }
            }

            (findPreference(prefAdsKids) as? CheckBoxPreference)?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, o: Any?): Boolean {
                    (o as? Boolean)?.let { activity.setShowAdsAlways(it) }
                    return true
                }
            }

            findPreference(prefShowAllAppsPromoted).onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // The result of send is passed to unsafeRunAsyncWithLog. Then addReloadUi is
                    // called with AppsReloadUi, which is skipped if the fragment has no activity.
                    debugModel.send(Commands.ShowAllAppsPromoted).unsafeRunAsyncWithLog()
                    activity?.addReloadUi(ReloadUi.AppsReloadUi)
                    return true
                }
            }
        }

        private fun reloadLogs() {
            (findPreference(prefLogs) as? CheckBoxPreference)?.isChecked = activity.checkWriteLogsPermission()
        }

        /**
         * This handles the up arrow enabled in setupActionBar by finishing the host activity. Any
         * other item goes to the default handling.
         */
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            val id = item.itemId
            if (id == android.R.id.home) {
                activity.finish()
                return true
            }
            return super.onOptionsItemSelected(item)
        }
    }
}
