/*
 * Shows one promoted app, chosen by a code passed in the launching intent's extras, and finishes
 * at once when that code is absent. Creation wires the two buttons, subscribes to the model's kid
 * and promoted-app LiveData, then sends the load commands through an Arrow IO binding run
 * asynchronously. Kid updates recolour the status bar, toolbar and install button. Promoted-app
 * updates fill the texts and images from resources named after the app code. Both buttons go
 * through a PIN dialog and read the current promoted-app state, so they act only once that state
 * holds a value.
 */
package com.bramerex.ui.apppromoted

import akme.Akme
import akme.addReloadUi
import akme.discardAppPromoted
import akme.getDrawableIdByName
import akme.getStringByName
import akme.getThemeColor
import akme.installAppPromoted
import akme.longToast
import akme.openAppPromoted
import akme.sendIgnoreKillingAppsBroadcast
import akme.showPinDialog
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop

import android.content.Context
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.apppromoted.AppPromotedModel
import com.bramerex.actors.apppromoted.AppPromotedModelFactory
import com.bramerex.models.AppPromoted
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.ReloadUi
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class AppPromotedActivity : AppCompatActivity(), ContextService {

    private val firebaseAnalytics: FirebaseAnalytics? by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * Built lazily with a factory that receives a new repository and this activity as the
     * ContextService; observeModel is the first caller during creation.
     */
    private val appPromotedModel: AppPromotedModel by lazy {
        ViewModelProviders
                .of(this, AppPromotedModelFactory(RepositoryService(), this))
                .get(AppPromotedModel::class.java)
    }

    /* OVERRIDE */

    override fun getContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_promoted_activity)
        setSupportActionBar(this.findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val code: String? = intent.extras?.getString(appPromotedKey)
        // Without a code, nothing is logged, observed or loaded.
        if (code == null) {
            finish()
            return
        }

        firebaseAnalytics?.openAppPromoted(code!!)

        loadUi()
        observeModel()

        // Each `!` binds one IO in order, so the promoted-app load is sent only after the kid load
        // command has completed.
        binding {
            !appPromotedModel.send(Commands.LoadKidCommand)
            !appPromotedModel.send(Commands.LoadAppPromotedCommand(code!!))
        }.unsafeRunAsyncWithLog()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Navigating up behaves like Back, then returns the superclass result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /* ### LOAD UI ### */

    private fun loadUi() {
        findViewById<Button>(R.id.app_promoted_discard).setOnClickListener {
            showPinDialog {
                // The code is read when the PIN is confirmed; if no app is loaded yet, confirming
                // does nothing.
                appPromotedModel.appPromotedState.getValue()?.code?.let {
                    firebaseAnalytics?.discardAppPromoted(it)
                    addReloadUi(ReloadUi.AppsReloadUi)
                    longToast(R.string.preferences_rating_thanks)
                    // The hide update is started asynchronously and the activity finishes without
                    // waiting for its result.
                    appPromotedModel.send(Commands.UpdateAppPromotedCommand(it, AppPromotedStatus.AppPromotedHidden)).unsafeRunAsyncWithLog()
                    finish()
                }
            }
        }

        findViewById<Button>(R.id.app_promoted_install).setOnClickListener {
            // The package name is checked before the PIN dialog opens, so no dialog appears until
            // an app with a package name is loaded.
            appPromotedModel.appPromotedState.getValue()?.packageName?.let {
                showPinDialog {
                    sendIgnoreKillingAppsBroadcast()
                    appPromotedModel.appPromotedState.getValue()?.code?.let {
                        firebaseAnalytics?.installAppPromoted(it)
                    }
                    // Here `it` is the package name from the outer let, because the inner let's
                    // `it` is scoped to its own block.
                    appPromotedModel.send(Commands.LaunchAppOnGooglePlayCommand(it)).unsafeRunAsyncWithLog()
                }
            }
        }
    }

    private fun observeModel() {
        appPromotedModel.kidState.observe(this, Observer { kid ->
            kid?.let { loadKid(it) }
        })
        appPromotedModel.appPromotedState.observe(this, Observer { promotedApp ->
            promotedApp?.let { loadAppPromoted(it) }
        })
    }

    /* ### LOAD UI WITH MODEL ### */

    private fun loadKid(kid: Kid) {
        val themeColor = resources.getThemeColor(kid)

        // Colouring the status bar requires API 21 or later; older devices get only the toolbar
        // and button colours.
        if (Akme.upperOrEqualToLollipop()) {
            val window = window
            window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = themeColor
        }

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(themeColor)
        findViewById<Button>(R.id.app_promoted_install).setBackgroundColor(themeColor)
    }

    private fun loadAppPromoted(app: AppPromoted) {
        findViewById<TextView>(R.id.app_promoted_title).apply { text = app.appName }
        findViewById<TextView>(R.id.app_promoted_description).apply {
            // Resource names come from the app code; for code "foo" they are "foo_description",
            // "foo_image" and "ic_foo".
            text = resources.getStringByName("${app.code}_description")
        }
        findViewById<ImageView>(R.id.app_promoted_image).apply {
            setImageResource(resources.getDrawableIdByName("${app.code}_image"))
        }
        findViewById<ImageView>(R.id.app_promoted_icon).apply {
            setImageResource(resources.getDrawableIdByName("ic_${app.code}"))
        }

    }

    /* COMPANION OBJECT */

    companion object {

        /**
         * Intent extra key under which callers must put the promoted app code.
         */
        const val appPromotedKey = "appPromotedKey"

    }
}
