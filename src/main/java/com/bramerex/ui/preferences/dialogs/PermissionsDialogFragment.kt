/*
 * Shows a bottom sheet that lists the usage stats, draw overlay, storage and camera permissions as
 * allowed or not allowed, with buttons that open the matching system permission screens.
 * setupDialog inflates and tints the content, links the back key and the hidden sheet state to
 * refreshes in the caller, then fills the labels through reloadPermissionsLabels. Every permission
 * screen is launched with reloadRequestCode, so both result callbacks queue an apps UI reload and
 * re-read the labels when the user comes back. While instance state is saved, the target fragment
 * is detached, and onStart puts it back.
 */
package com.bramerex.ui.preferences.dialogs

import akme.Akme
import akme.addReloadUi
import akme.checkCameraPermission
import akme.checkDrawOverlayPermission
import akme.checkStoredPermission
import akme.checkUsageStatsPermission
import akme.getCompatColor
import akme.gone
import akme.invisible
import akme.isShowAdsAlways
import akme.launchCameraPermissions
import akme.launchDrawOverlayActivityPermission
import akme.launchStorageActivityPermission
import akme.launchUsageStatsPermission
import akme.openPreferencesPermissionsDialog
import akme.showWarning
import akme.targetFragmentAdded
import akme.upperOrEqualTo23
import akme.upperOrEqualToLollipop
import akme.visible

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.models.ReloadUi
import com.bramerex.ui.preferences.ParentalControlListener
import com.bramerex.ui.wizard.WizardActivity

/**
 * Built through newInstance, so the premium flag and the optional tint arrive as arguments. A
 * target fragment that implements ParentalControlListener is told to reload its labels when the
 * sheet closes.
 */
class PermissionsDialogFragment : BottomSheetDialogFragment() {

    companion object {

        /**
         * newInstance writes this key only for a non-null color, and setupDialog reads a missing
         * key as 0, which means no tint.
         */
        const val colorKey = "colorKey"

        /**
         * Passed to every permission launcher here, and both result callbacks react only to this
         * code.
         */
        const val reloadRequestCode = 1001

        /**
         * With the default color, only isPremium is stored; for example newInstance(true) gives a
         * bundle of {isPremium=true}, and the layout keeps its own colours.
         */
        fun newInstance(isPremium: Boolean, color: Int? = null): PermissionsDialogFragment {
            val fragment = PermissionsDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("isPremium", isPremium)
            if (color != null) {
                bundle.putInt(colorKey, color)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Inflated once on first access and shared by setupDialog and every label reload, so all
     * findViewById calls search the same view tree. It needs a context, so it must not be touched
     * before the fragment is attached.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.permissions_dialog_fragment, null)
    }

    /**
     * Lazy caches the first result, so if no activity is attached on first access, this stays null
     * for the fragment's lifetime.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback(){

        override fun onSlide(bottomSheet: View, slideOffset: Float) { }

        // Swiping the sheet fully down counts as closing: the listening target and the wizard
        // refresh their permission views first, then the fragment dismisses itself.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                (targetFragmentAdded<Any>() as? ParentalControlListener)?.reloadPermissionsLabels()
                (activity as? WizardActivity)?.reloadStep4()
                dismiss()
            }
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        dialog.setContentView(contentView)

        // A missing key reads as 0, so 0 means "no colour". A colour whose value is 0 is skipped
        // too.
        arguments?.getInt(colorKey)?.let {
            if (it != 0) {
                // A non-zero tint recolours the title bar background and the four status labels,
                // and hides the ads row.
                contentView.findViewById<LinearLayout>(R.id.permissions_dialog_title_content)?.setBackgroundColor(it)
                contentView.findViewById<TextView>(R.id.permissions_dialog_usage_apps)?.setTextColor(it)
                contentView.findViewById<TextView>(R.id.permissions_dialog_overlay)?.setTextColor(it)
                contentView.findViewById<TextView>(R.id.permissions_dialog_stored)?.setTextColor(it)
                contentView.findViewById<TextView>(R.id.permissions_dialog_camera)?.setTextColor(it)
                contentView.findViewById<LinearLayout>(R.id.permissions_dialog_ads).gone()
            }
        }

        firebaseAnalytics?.openPreferencesPermissionsDialog()

        if (activity?.isShowAdsAlways() == false) {
            arguments?.getBoolean("isPremium", false)
        }

        contentView.findViewById<LinearLayout>(R.id.permissions_dialog_ads)?.gone()

        // The refresh runs on key down only, so one back press refreshes once. Returning false
        // leaves the dialog's own back handling in place.
        dialog.setOnKeyListener(object: DialogInterface.OnKeyListener {
            override fun onKey(di: DialogInterface, i: Int, key: KeyEvent): Boolean {
                if (i == KeyEvent.KEYCODE_BACK) {
                    if (key.action == KeyEvent.ACTION_DOWN) {
                        (targetFragmentAdded<Any>() as? ParentalControlListener)?.reloadPermissionsLabels()
                        (activity as? WizardActivity)?.reloadStep4()
                    }
                }
                return false
            }
        })

        // The BottomSheetBehavior sits on the parent of contentView, which exists only after
        // setContentView above. If no such behavior is found, the peek height and the hide
        // callback are not set.
        val layoutParams = (contentView.parent as? View)?.layoutParams
        val behavior = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            behavior.setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        reloadPermissionsLabels()
    }

    /**
     * These two fields keep the target fragment and its request code from onSaveInstanceState
     * until the next onStart.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // The target is reattached and then cleared, so a later onStart with no save in between
        // leaves the current target as it is.
        pausedTarget?.let { setTargetFragment(it, pausedRequestCode) }
        pausedTarget = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pausedTarget = targetFragment
        pausedRequestCode = targetRequestCode
        // The saved state refers to no target fragment; onStart puts the target back when the
        // dialog shows again.
        setTargetFragment(null, -1)
    }

    /**
     * The result code is not checked. The labels are rebuilt by querying each permission again, so
     * they show the current state whatever the screen returned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == reloadRequestCode) {
            activity?.addReloadUi(ReloadUi.AppsReloadUi)
            reloadPermissionsLabels()
        }
    }

    /**
     * Runtime permission dialogs get the same handling, and grantResults is not read, because the
     * checks in reloadPermissionsLabels query the live state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == reloadRequestCode) {
            activity?.addReloadUi(ReloadUi.AppsReloadUi)
            reloadPermissionsLabels()
        }
    }

    /**
     * Does nothing while no activity is attached. Listeners are set again on each call, and
     * setOnClickListener replaces the old one, so repeated reloads don't stack handlers.
     */
    private fun reloadPermissionsLabels() {
        activity?.let { context ->
            contentView.findViewById<TextView>(R.id.permissions_dialog_usage_apps)
                .setText(if (context.checkUsageStatsPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
            contentView.findViewById<TextView>(R.id.permissions_dialog_overlay)
                .setText(if (context.checkDrawOverlayPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
            contentView.findViewById<TextView>(R.id.permissions_dialog_stored)
                .setText(if (context.checkStoredPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
            contentView.findViewById<TextView>(R.id.permissions_dialog_camera)
                .setText(if (!context.checkCameraPermission()) R.string.preferences_not_allowed else R.string.preferences_allowed)

            // The usage stats configure button is wired only from Lollipop on. invisible hides it
            // but keeps its space in the row layout.
            if (Akme.upperOrEqualToLollipop()) {
                contentView.findViewById<Button>(R.id.permissions_dialog_usage_apps_configure).setOnClickListener {
                    launchUsageStatsPermission(reloadRequestCode)
                }
            } else {
                contentView.findViewById<Button>(R.id.permissions_dialog_usage_apps_configure).invisible()
            }

            // The try button's visibility follows the overlay check, and a click shows a sample
            // warning through showWarning with the theme colour.
            contentView.findViewById<Button>(R.id.permissions_dialog_overlay_try).visible(context.checkDrawOverlayPermission())
            contentView.findViewById<Button>(R.id.permissions_dialog_overlay_try).setOnClickListener {
                context.showWarning("com.bramerex.warning_10_minutes",
                        getString(R.string.warning_message_example), resources.getCompatColor(R.color.colorTheme0), 0)
            }

            if (Akme.upperOrEqualTo23()) {
                contentView.findViewById<Button>(R.id.permissions_dialog_overlay_configure).setOnClickListener {
                    launchDrawOverlayActivityPermission(reloadRequestCode)
                }
            } else {
                contentView.findViewById<Button>(R.id.permissions_dialog_overlay_configure).invisible()
            }

            // Storage and camera buttons are wired only on API 23 and up while the permission is
            // missing. After a grant, the next reload turns the button invisible.
            if (Akme.upperOrEqualTo23() && !context.checkStoredPermission()) {
                contentView.findViewById<Button>(R.id.permissions_dialog_stored_configure).setOnClickListener {
                    launchStorageActivityPermission(reloadRequestCode)
                }
            } else {
                contentView.findViewById<Button>(R.id.permissions_dialog_stored_configure).invisible()
            }

            if (Akme.upperOrEqualTo23() && !context.checkCameraPermission()) {
                contentView.findViewById<Button>(R.id.permissions_dialog_camera_configure).setOnClickListener {
                    launchCameraPermissions(reloadRequestCode)
                }
            } else {
                contentView.findViewById<Button>(R.id.permissions_dialog_camera_configure).invisible()
            }
        }
    }

}
