/*
 * Shows the parental-control preferences screen, where time limits, PIN, permissions and
 * parent-message settings open as dialogs and the result of a kid load fills the limit labels.
 * onViewCreated drives the setup: it computes the premium flag, starts observing the model's kid
 * state, wires the click handlers, fills the permission labels and then sends the load command.
 * The model's kidState is shared with loadLimit, which is also exposed through
 * ParentalControlListener together with reloadPermissionsLabels. All view lookups assume the
 * fragment's view exists, so these methods belong between onViewCreated and view destruction.
 */
package com.bramerex.ui.preferences

import akme.checkCameraPermission
import akme.checkDrawOverlayPermission
import akme.checkStoredPermission
import akme.checkUsageStatsPermission
import akme.getBedTimeTitle
import akme.getPlayTimeItems
import akme.getTitle
import akme.gone
import akme.isParentMessagesOnly
import akme.isShowAdsAlways
import akme.openPreferencesParentalControl
import akme.setParentMessagesOnly
import akme.unsafeRunAsyncWithLog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.ParentalControlModel
import com.bramerex.actors.preferences.ParentalControlModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.CardPreferenceView
import com.bramerex.ui.commons.widgets.CheckBoxPreferenceView
import com.bramerex.ui.preferences.dialogs.LimitDialogFragment
import com.bramerex.ui.preferences.dialogs.ParentMessagesDialogFragment
import com.bramerex.ui.preferences.dialogs.PermissionsDialogFragment
import com.bramerex.ui.preferences.dialogs.PinDialogFragment

class ParentalControlFragment : Fragment(), ParentalControlListener, ContextService {

    private val repositoryService = RepositoryService()

    companion object {
        // The flag goes into the arguments bundle rather than a field, so it is still there when
        // the system recreates the fragment.
        fun newInstance(isPremium: Boolean) = ParentalControlFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isPremium", isPremium)
            }
        }
    }

    /**
     * The ViewModel is scoped to this fragment and built by the factory around this fragment's
     * repositoryService, so later accesses return the same instance.
     */
    private val parentalControlModel by lazy {
        ViewModelProviders.of(this, ParentalControlModelFactory(repositoryService))
            .get(ParentalControlModel::class.java)
    }

    private val playTimeItems by lazy {
        resources.getPlayTimeItems()
    }

    /**
     * Stays null if the first access happens while the fragment has no activity, and every use
     * goes through a safe call.
     */
    private val firebaseAnalytics by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.control_parental_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics?.openPreferencesParentalControl()

        // Elvis binds tighter than &&, so this is premium only when an activity exists,
        // isShowAdsAlways() returns false and the argument is true; with no activity the
        // comparison null == false fails and the result is false.
        val isPremium = activity?.isShowAdsAlways() == false
            && arguments?.getBoolean("isPremium") ?: false

        view.findViewById<LinearLayout>(R.id.control_parental_ads).gone()

        // The observer is attached before the load command is sent, so the kid produced by that
        // command reaches loadLimit.
        observeModels()

        registerThings(isPremium)
        reloadPermissionsLabels()

        parentalControlModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    private fun registerThings(isPremium: Boolean) {
        view!!.findViewById<CardPreferenceView>(R.id.time_card)
            .setOnClickListener {
                fragmentManager?.let {
                    LimitDialogFragment.newInstance(isPremium).run {
                        // The target fragment lets this dialog reach this fragment, which
                        // implements ParentalControlListener.
                        setTargetFragment(this@ParentalControlFragment, 0)
                        show(it, null)
                    }
                }
            }

        view!!.findViewById<CardPreferenceView>(R.id.pin_card)
            .setOnClickListener {
                fragmentManager?.let {
                    // Unlike the other dialogs, this one gets no target fragment.
                    PinDialogFragment.newInstance(isPremium).show(it, null)
                }
            }

        view!!.findViewById<CardPreferenceView>(R.id.permissions_card)
            .setOnClickListener {
                fragmentManager?.let {
                    PermissionsDialogFragment.newInstance(isPremium).run {
                        setTargetFragment(this@ParentalControlFragment, 0)
                        show(it, null)
                    }
                }
            }

        view!!.findViewById<TextView>(R.id.parent_messages_action)
            .setOnClickListener {
                fragmentManager?.let {
                    ParentMessagesDialogFragment.newInstance(isPremium).run {
                        setTargetFragment(this@ParentalControlFragment, 0)
                        show(it, null)
                    }
                }
            }

        // The stored value is applied before the listener is attached, so setting the initial
        // state never passes through setParentMessagesOnly.
        view!!.findViewById<CheckBoxPreferenceView>(R.id.parent_messages_only)
            .setChecked(activity?.isParentMessagesOnly() ?: false)

        view!!.findViewById<CheckBoxPreferenceView>(R.id.parent_messages_only)
            .setOnCheckedChangeListener { _, isChecked ->
                activity?.setParentMessagesOnly(isChecked)
            }

    }

    private fun observeModels() {
        // Tied to viewLifecycleOwner so updates stop with the view; a null state is ignored.
        parentalControlModel.kidState.observe(viewLifecycleOwner, Observer { kidState ->
            kidState?.let {
                loadLimit(kidState)
            }
        })
    }

    override fun loadLimit(kid: Kid) {
        // When days are set individually, both labels show the same fixed text instead of one
        // day's values.
        if (kid.setDaysIndividually) {
            view!!.findViewById<TextView>(R.id.time_card_play_time).setText(R.string.days_individually)
            view!!.findViewById<TextView>(R.id.time_card_bed_time).setText(R.string.days_individually)
        } else {
            // Only the first play limit is shown; an empty list leaves both labels unchanged.
            kid.playLimits.firstOrNull()?.run {
                view!!.findViewById<TextView>(R.id.time_card_play_time)
                    .setText(
                        playTimeItems.getTitle(
                            playTimeLimit
                        )
                    )
                view!!.findViewById<TextView>(R.id.time_card_bed_time)
                    .setText(resources.getBedTimeTitle(bedTimeAlarm))
            }
        }
    }

    override fun reloadPermissionsLabels() {
        // Skipped entirely when detached; each of the four checks maps to allowed or not allowed,
        // and the camera branch is written negated but produces the same mapping.
        activity?.let {
            view!!.findViewById<TextView>(R.id.permissions_usage_apps)
                .setText(
                    if (it.checkUsageStatsPermission()) {
                        R.string.preferences_allowed
                    } else {
                        R.string.preferences_not_allowed
                    }
                )

            view!!.findViewById<TextView>(R.id.permissions_overlay)
                .setText(
                    if (it.checkDrawOverlayPermission()) {
                        R.string.preferences_allowed
                    } else {
                        R.string.preferences_not_allowed
                    }
                )

            view!!.findViewById<TextView>(R.id.permissions_stored)
                .setText(
                    if (it.checkStoredPermission()) {
                        R.string.preferences_allowed
                    } else {
                        R.string.preferences_not_allowed
                    }
                )

            view!!.findViewById<TextView>(R.id.permissions_camera)
                .setText(
                    if (!it.checkCameraPermission()) {
                        R.string.preferences_not_allowed
                    } else {
                        R.string.preferences_allowed
                    }
                )
        }
    }
}
