/*
 * Builds the parental control preferences screen and keeps it in step with a ParentalControlModel
 * view model. onViewCreated hides the ads block and attaches LiveData observers. It then sends
 * load commands in an Arrow IO binding and wires the click handlers. The groups, applications and
 * BrameRex applications states feed loadGroups, loadApps and loadBrameRexApps, which rebuild their
 * views from scratch on each emission. Clicks open dialog fragments or send OpenPurchaseCommand
 * through NavigationStatelessModel. The mutable groupId is shared by group selection, the apps
 * load command and the apps dialog.
 */
package com.bramerex.ui.preferences

import akme.getCompatVectorDrawable
import akme.gone
import akme.isDebug
import akme.isShowAdsAlways
import akme.openPreferencesParentalControl
import akme.setImage
import akme.setImageByPackageName
import akme.showAlertWithAction
import akme.tint
import akme.toPx
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.navigation.NavigationStatelessModel
import com.bramerex.actors.preferences.ParentalControlModel
import com.bramerex.actors.preferences.ParentalControlModelFactory
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.GroupApp
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.CardPreferenceView
import com.bramerex.ui.commons.widgets.GroupsAppLayout
import com.bramerex.ui.dev.DebugSettingsActivity
import com.bramerex.ui.preferences.dialogs.AboutDialogFragment
import com.bramerex.ui.preferences.dialogs.AppsDialogFragment
import com.bramerex.ui.preferences.dialogs.GroupAppsDialogFragment
import com.bramerex.ui.preferences.dialogs.BrameRexAppsDialogFragment

class ParentalAppsFragment : Fragment(), ParentalAppsListener, ContextService {

    companion object {
        /**
         * Stores the flag under the "isPremium" argument key. onViewCreated reads it only when the
         * activity does not force ads, so the flag alone does not grant premium.
         */
        fun newInstance(isPremium: Boolean): ParentalAppsFragment {
            val parentalAppsFragment = ParentalAppsFragment()
            val bundle = Bundle()
            bundle.putBoolean("isPremium", isPremium)
            parentalAppsFragment.arguments = bundle
            return parentalAppsFragment
        }
    }

    /**
     * The currently selected group, starting at 1. Group taps replace it, and loadGroups resets it
     * to 1 when the loaded list lacks it. The apps dialog reads it at click time.
     */
    var groupId = 1L

    private val repositoryService = RepositoryService()

    /**
     * Lazy, so the view model is first fetched in observeModels after the view exists; the factory
     * receives the same repositoryService the navigation model uses.
     */
    private val parentalControlModel by lazy {
        ViewModelProviders.of(this, ParentalControlModelFactory(repositoryService))
                .get(ParentalControlModel::class.java)
    }

    /**
     * Created eagerly when the fragment is constructed, sharing repositoryService with the view
     * model.
     */
    val navigationStatelessModel = NavigationStatelessModel(this, repositoryService)

    /**
     * Yields null when no activity is attached at first access, and lazy keeps that first value,
     * null included.
     */
    private val firebaseAnalytics by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.apps_parental_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics?.openPreferencesParentalControl()

        // Premium only counts with an attached activity that doesn't force ads
        val isPremium = if (activity?.isShowAdsAlways() != false) {
            false
        } else {
            // Reached only when an activity is attached and isShowAdsAlways() is false; a missing
            // arguments bundle or key gives false. With no activity, null != false is true, so
            // isPremium is false.
            arguments?.getBoolean("isPremium", false) ?: false
        }

        // The ads section is hidden regardless of premium state.
        requireView().findViewById<LinearLayout>(R.id.apps_parental_ads).gone()

        observeModels()
        registerVisibilityCards()

        // Each `!` waits for its IO to finish before the next runs, so the groups, apps for
        // groupId, BrameRex apps and kid loads are sent in this order. unsafeRunAsyncWithLog
        // starts the whole chain without blocking.
        binding {
            !parentalControlModel.send(Commands.LoadGroupsCommand())
            !parentalControlModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId))
            !parentalControlModel.send(Commands.LoadKidLauncherAppsCommand())
            !parentalControlModel.send(Commands.LoadKidCommand)
            // True when a promoted app is installed (`!` binds the IO); this unlocks the groups
            // dialog below even without premium.
            val isStubApps = !repositoryService.isInstalledSomePromotedApp()
            // Runs only after all four sends complete, so until then the groups action, apps
            // action, BrameRex apps card and about card have no listener from this class.
            registerThings(isPremium, isStubApps)
        }.unsafeRunAsyncWithLog()
    }

    /**
     * Does nothing without an attached activity. The debug card is shown only for debug builds,
     * and the purchase card sends OpenPurchaseCommand(0).
     */
    private fun registerVisibilityCards() {
        activity?.let {
            requireView().findViewById<CardPreferenceView>(R.id.debug_card).visible(it.isDebug())
            requireView().findViewById<CardPreferenceView>(R.id.debug_card).setOnClickListener {
                startActivity(Intent(activity, DebugSettingsActivity::class.java))
            }
            requireView().findViewById<CardPreferenceView>(R.id.purchase_card).setOnClickListener {
                val key = Commands.OpenPurchaseCommand(0)
                navigationStatelessModel.send(key).unsafeRunAsyncWithLog()
            }
        }
    }

    private fun registerThings(isPremium: Boolean, isStubApplications: Boolean) {
        requireView().findViewById<TextView>(R.id.apps_card_groups_action).setOnClickListener {
            // The groups dialog opens for premium users or when a promoted app is installed;
            // otherwise a purchase alert with a black-tinted medal icon offers the same
            // OpenPurchaseCommand(0).
            if (isPremium || isStubApplications) {
                // The argument is always true in this branch.
                val dialogFragment = GroupAppsDialogFragment.newInstance(isPremium || isStubApplications)
                dialogFragment.setTargetFragment(this, 0)
                // With no fragment manager the dialog is silently not shown.
                fragmentManager?.let { it1 -> dialogFragment.show(it1, null) }
            } else {
                val drawable = resources.getCompatVectorDrawable(R.drawable.ic_medal_white_24dp)
                drawable?.let {
                    it.tint(Color.BLACK)
                }

                activity?.showAlertWithAction(
                        R.string.purchase_title,
                        R.string.groups_purchase_message,
                        R.string.purchase_show,
                        drawable
                ) {
                    val key = Commands.OpenPurchaseCommand(0)
                    navigationStatelessModel.send(key).unsafeRunAsyncWithLog()
                }
            }
        }

        requireView().findViewById<TextView>(R.id.apps_card_apps_action).setOnClickListener {
            // groupId is read when the tap happens, so the dialog gets the group selected at that
            // moment, not at registration.
            val dialogFragment = AppsDialogFragment.newInstance(isPremium, groupId)
            dialogFragment.setTargetFragment(this, 0)
            fragmentManager?.let { it1 -> dialogFragment.show(it1, null) }
        }

        requireView().findViewById<CardPreferenceView>(R.id.kl_apps_card).setOnClickListener {
            val dialogFragment = BrameRexAppsDialogFragment.newInstance(isPremium)
            dialogFragment.setTargetFragment(this, 0)
            fragmentManager?.let { it1 -> dialogFragment.show(it1, null) }
        }

        requireView().findViewById<CardPreferenceView>(R.id.about_card).setOnClickListener {
            // Unlike the other dialogs, this one gets no target fragment.
            val dialogFragment = AboutDialogFragment.newInstance(isPremium)
            fragmentManager?.let { it1 -> dialogFragment.show(it1, null) }
        }
    }

    private fun observeModels() {
        // Null emissions become empty lists. Observers are bound to viewLifecycleOwner, so they
        // stop with the view rather than the fragment.
        parentalControlModel.groupsState.observe(viewLifecycleOwner, Observer {
            loadGroups(it ?: emptyList())
        })
        parentalControlModel.applicationsState.observe(viewLifecycleOwner, Observer {
            loadApps(it ?: emptyList())
        })
        parentalControlModel.brameRexApplicationsState.observe(viewLifecycleOwner, Observer {
            loadBrameRexApps(it ?: emptyList())
        })
    }

    override fun loadGroups(groups: List<GroupApp>) {
        // Skipped when no activity is attached. Each tap on a group item stores its id in groupId
        // and reloads that group's apps.
        activity?.runOnUiThread {
            requireView().findViewById<GroupsAppLayout>(R.id.groups_container).loadItems(
                    groups
            ) { groupItemId ->
                groupId = groupItemId
                parentalControlModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId)).unsafeRunAsyncWithLog()
            }

            // Fall back to the first group when the selected one no longer exists
            val groupApply = groups.firstOrNull { it.id == groupId }
            // Example: groups with ids [1, 4] and groupId 4 selects position 1. With groupId 7,
            // groupId becomes 1, apps for 1 are reloaded and position 0 is selected.
            val position = if (groupApply != null) {
                groups.indexOf(groupApply)
            } else {
                groupId = 1L
                parentalControlModel.send(Commands.LoadAppsByGroupCommand(groupId = groupId)).unsafeRunAsyncWithLog()
                0
            }

            requireView().findViewById<GroupsAppLayout>(R.id.groups_container).selected =
                    position
        }
    }

    override fun loadApps(apps: List<Application>) {
        // Cleared first so repeated emissions replace the icons instead of appending them.
        requireView().findViewById<FlexboxLayout>(R.id.apps_container).removeAllViews()
        // An empty list hides the container and shows the no_apps_yet text instead.
        if (apps.isEmpty()) {
            requireView().findViewById<FlexboxLayout>(R.id.apps_container).gone()
            requireView().findViewById<TextView>(R.id.no_apps_yet).visible()
        } else {
            requireView().findViewById<FlexboxLayout>(R.id.apps_container).visible()
            requireView().findViewById<TextView>(R.id.no_apps_yet).gone()

            val dimension = resources.toPx(32f)
            val marginParent = resources.toPx(8f)

            // A single LayoutParams (32 px-converted square, 8 margin on every side) is reused for
            // every icon.
            val layoutParams = FlexboxLayout.LayoutParams(dimension, dimension).apply {
                setMargins(marginParent, marginParent, marginParent, marginParent)
            }

            // Icons appear ordered by application name, each loaded through Glide from its package
            // and class name.
            apps.sortedBy { it.name }.forEach {
                ImageView(context).apply {
                    Glide.with(context).setImageByPackageName(context, this, it.packageName, it.className)
                    requireView().findViewById<FlexboxLayout>(R.id.apps_container).addView(this, layoutParams)
                }
            }
        }
    }

    override fun loadBrameRexApps(apps: List<Application>) {
        // Unlike loadApps there is no empty state: an empty list just leaves this container blank
        // and its visibility untouched.
        requireView().findViewById<FlexboxLayout>(R.id.kl_apps_container).removeAllViews()
        val dimension = resources.toPx(32f)
        val marginParent = resources.toPx(8f)

        val layoutParams = FlexboxLayout.LayoutParams(dimension, dimension).apply {
            setMargins(marginParent, marginParent, marginParent, marginParent)
        }

        apps.sortedBy { it.name }.forEach {
            ImageView(context).apply {
                // Here the icon comes from the Application's own setImage rather than from a Glide
                // package lookup.
                it.setImage(context, this)
                requireView().findViewById<FlexboxLayout>(R.id.kl_apps_container).addView(this, layoutParams)
            }
        }
    }
}
