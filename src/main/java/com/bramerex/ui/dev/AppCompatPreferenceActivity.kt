/*
 * Gives a framework preference screen the AppCompat action bar by passing life-cycle callbacks and
 * content calls to a single delegate. In onCreate the delegate goes first; in the later callbacks
 * it runs after super.
 */
package com.bramerex.ui.dev

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A [PreferenceActivity] that gets an AppCompat action bar through an [AppCompatDelegate]: the
 * activity's content, menus, title and life cycle are routed through the delegate.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Created on first access, so one delegate serves the activity for its whole life.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // installViewFactory has to come before any layout is inflated, so that the delegate can
        // supply AppCompat versions of the widgets.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun getMenuInflater(): MenuInflater = delegate.menuInflater

    /**
     * super is never called here, so the delegate places the content inside its own decor, which
     * holds the AppCompat action bar.
     */
    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        // Keeps the AppCompat action bar title in step with the activity's setTitle.
        delegate.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    /**
     * Only the delegate handles this call, so the AppCompat action bar's menu is the one rebuilt.
     */
    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }
}
