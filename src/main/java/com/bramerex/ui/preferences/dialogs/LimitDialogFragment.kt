/*
 * Shows a bottom sheet where a kid's play-time and bed-time limits are edited, either once for the
 * whole week or separately for each day, along with the app groups allowed for each. setupDialog
 * wires the views, registers observers on two separate LimitDialogModel instances that share one
 * RepositoryService, then sends the first load. A load state arriving from limitDialogModel
 * refills the rows. A load state arriving from closeModel is the exit path: it hands the kid to
 * the listener and dismisses. Edits are written through repositoryModel and followed by a reload
 * through limitDialogModel, sequenced inside an Arrow IO binding.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addReloadUi
import akme.gone
import akme.isShowAdsAlways
import akme.limitForDays
import akme.openPreferencesTimeLimitDialog
import akme.targetFragmentAdded
import akme.unsafeRunAsyncWithLog
import akme.visible
import akme.zipIndex

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.LimitDialogModel
import com.bramerex.actors.preferences.LimitDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.models.DayOfWeek
import com.bramerex.models.GroupApp
import com.bramerex.models.Kid
import com.bramerex.models.ReloadUi
import com.bramerex.models.inDayOfWeek
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.PlayAndBedTimeItemView
import com.bramerex.ui.preferences.ParentalControlListener
import com.bramerex.ui.wizard.WizardActivity

class LimitDialogFragment : BottomSheetDialogFragment() {

    /**
     * Null when the fragment has no activity at first use, which makes every analytics call below
     * a no-op.
     */
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    private val repositoryService = RepositoryService()
    /**
     * Obtained through ViewModelProviders scoped to this fragment. It is lazy because the provider
     * needs an attached fragment, which holds by the time setupDialog first touches it.
     */
    private val limitDialogModel by lazy {
        ViewModelProviders.of(this, LimitDialogModelFactory(repositoryService)).get(LimitDialogModel::class.java)
    }
    /**
     * A plain instance kept apart from limitDialogModel, so any state it emits means "closing"
     * rather than "refresh".
     */
    private val closeModel = LimitDialogModel(repositoryService)
    private val repositoryModel = RepositoryStatelessModel(repositoryService)
    /**
     * Inflated with no parent. It is only attached to the dialog when setupDialog calls
     * setContentView.
     */
    private val contentView by lazy {
        View.inflate(context, R.layout.limit_dialog_fragment, null)
    }

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Swiping the sheet away is handled like back: a load through closeModel, whose
            // observer then dismisses.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                closeModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The content view must be set here, because its parent container, which the behavior
        // lookup further down relies on, only exists after this call.
        dialog.setContentView(contentView)
        firebaseAnalytics?.openPreferencesTimeLimitDialog()
        val activity = activity
        if (activity != null && !activity.isShowAdsAlways()) {
            arguments?.getBoolean("isPremium", false)
        }

        contentView.findViewById<LinearLayout>(R.id.limit_dialog_ads)?.gone()

        val arguments = arguments
        if (arguments != null) {
            // getInt returns 0 when the key is missing, and newInstance leaves the key out for a
            // null color, so a value of 0 is treated as "no custom color".
            val color = arguments.getInt(colorKey)
            if (color != 0) {
                contentView.findViewById<LinearLayout>(R.id.apps_dialog_title_content)?.setBackgroundColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_every_week)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_monday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_tuesday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_wednesday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_thursday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_friday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_saturday)?.setColor(color)
                contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_sunday)?.setColor(color)
            }
        }

        // Observers are registered before the first LoadKidCommand is sent at the end of this
        // method, so the first state reaches loadKid.
        observeModels()

        // Back press reloads the kid through closeModel, which then dismisses the dialog
        dialog.setOnKeyListener({ _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Sending only on ACTION_DOWN means one press and release produces a single load,
                // not two.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    closeModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
                }
            }
            // Back is consumed, so the dialog stays open until closeModel's observer dismisses
            // it.
            keyCode == KeyEvent.KEYCODE_BACK
        })
        ((contentView.parent as? View)?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior?.let {
            // Peek height and the hide callback are set only when the parent uses a
            // BottomSheetBehavior; with any other behavior both are skipped.
            if (it is BottomSheetBehavior<*>) {
                it.setPeekHeight(resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size))
                it.setBottomSheetCallback(bottomSheetBehaviorCallback)
            }
        }

        // Attached before loadKid sets isChecked. Setting isChecked in code fires this listener
        // only when the value actually changes.
        contentView.findViewById<SwitchCompat>(R.id.limit_dialog_set_for_days).setOnCheckedChangeListener { _, isChecked ->
            context?.addReloadUi(ReloadUi.AppsReloadUi)
            setForDays(isChecked)
        }

        limitDialogModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    /**
     * Holds the target fragment from onSaveInstanceState until the next onStart. The request code
     * is -1 while nothing is held.
     */
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    override fun onStart() {
        super.onStart()
        // Restored only once, because the field is cleared right after.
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

    private fun observeModels() {

        // Emits for the initial load and again after every save or group update, because each of
        // those sends LoadKidCommand through this model.
        limitDialogModel.kidAndGroupsState.observe(this, Observer {
            it?.let {
                loadKid(it.first, it.second)
            }
        })
        // Reached only after back or hide sends LoadKidCommand through closeModel. The kid goes to
        // the target fragment, if targetFragmentAdded returns one, and to WizardActivity when that
        // is the host.
        closeModel.kidAndGroupsState.observe(this, Observer {
            it?.let {
                targetFragmentAdded<ParentalControlListener>()?.loadLimit(it.first)
                (activity as? WizardActivity)?.loadLimit(it.first)
                dismiss()
            }
        })
    }

    /**
     * Runs on every reload, so each row's titles, groups and callbacks are replaced with fresh
     * ones that capture the latest groups list.
     */
    private fun loadKid(kid: Kid, groups: List<GroupApp>) {
        // A null dayOfWeek stands for the all-week row, both when reading play-time state and when
        // sending the update.
        val launchDialog = { dayOfWeek: DayOfWeek? ->
            fragmentManager?.let { manager ->
                val dialog = SelectedGroupsDialog()

                val bundle = Bundle()
                val groupsList = groups.map {
                    // The group with id 1 is shown under a localized default name instead of its
                    // stored name.
                    if (it.id == 1L) {
                        getString(R.string.groups_default_name)
                    } else {
                        it.name
                    }
                }.toTypedArray()
                // Built in the same order as groupsList, so index i in both arrays refers to
                // groups[i].
                val playTimeState = groups.map { group ->
                    group.isPlayTime(dayOfWeek)
                }.toBooleanArray()
                bundle.putStringArray("key_groups", groupsList)
                bundle.putBooleanArray("key_selected", playTimeState)
                dialog.arguments = bundle
                dialog.onChangeItems = { selected ->
                    context?.addReloadUi(ReloadUi.AppsReloadUi)
                    val selectedIds = groups.zipIndex().filter {
                        selected[it.second]
                    }.mapNotNull { it.first.id }
                    binding<Unit> {
                        !limitDialogModel.send(Commands.UpdatePlayTimeGroupCommand(selectedIds, dayOfWeek))
                        !limitDialogModel.send(Commands.LoadKidCommand)
                    }.unsafeRunAsyncWithLog()
                }
                dialog.show(manager, "pin_dialog")
            }
        }

        setForDays(kid.setDaysIndividually)

        contentView.findViewById<SwitchCompat>(R.id.limit_dialog_set_for_days).isChecked = kid.setDaysIndividually

        // Indices 0 to 6 map Monday to Sunday. An index above 6 matches no branch and is ignored,
        // and a day with no entry keeps its previous contents.
        kid.playLimits.zipIndex().forEach { pair ->
            when (pair.second) {
                0 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_monday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Monday)) { launchDialog(DayOfWeek.Monday) }
                        // The index passed to SaveKidDayCommand is the day's position in
                        // playLimits, the same number as this branch.
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(0, it)) }
                    }
                }
                1 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_tuesday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Tuesday)) { launchDialog(DayOfWeek.Tuesday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(1, it)) }
                    }
                }
                2 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_wednesday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Wednesday)) { launchDialog(DayOfWeek.Wednesday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(2, it)) }
                    }
                }
                3 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_thursday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Thursday)) { launchDialog(DayOfWeek.Thursday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(3, it)) }
                    }
                }
                4 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_friday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Friday)) { launchDialog(DayOfWeek.Friday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(4, it)) }
                    }
                }
                5 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_saturday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Saturday)) { launchDialog(DayOfWeek.Saturday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(5, it)) }
                    }
                }
                6 -> {
                    contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_sunday).also { view ->
                        view.loadPlayTimeTitles(pair.first.playTimeLimit)
                        view.loadBedTimeTitles(pair.first.bedTimeAlarm)
                        view.loadGroups(groups.inDayOfWeek(DayOfWeek.Sunday)) { launchDialog(DayOfWeek.Sunday) }
                        view.onChangeLimits = { saveLimits(Commands.SaveKidDayCommand(6, it)) }
                    }
                }

            }
        }

        // The all-week row shows the first entry's values, which is Monday's. When playLimits is
        // empty, this row is not filled.
        kid.playLimits.firstOrNull()?.let {
            contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_every_week).also { view ->
                view.loadPlayTimeTitles(it.playTimeLimit)
                view.loadBedTimeTitles(it.bedTimeAlarm)
                view.loadGroups(groups.inDayOfWeek(null)) { launchDialog(null) }
                view.onChangeLimits = { saveLimits(Commands.SaveKidAllWeekTimesCommand(it)) }
            }
        }

    }

    /**
     * Saves a row's edited play and bed time, then reloads the views through limitDialogModel, so
     * the dialog stays open.
     */
    private fun saveLimits(command: Commands) {
        // Flags the time-limit screens for reload before the write runs, because the save below
        // runs asynchronously.
        context?.addReloadUi(ReloadUi.TimeLimitReloadUi)
        binding<Unit> {
            !repositoryModel.send(command)
            !limitDialogModel.send(Commands.LoadKidCommand)
        }.unsafeRunAsyncWithLog()
    }

    /**
     * Shows either the all-week row or the per-day container, never both, and persists the chosen
     * mode. It is called from the switch and from each loadKid, so every reload also sends one of
     * these saves.
     */
    private fun setForDays(isSetForDays: Boolean) {
        firebaseAnalytics?.limitForDays(isSetForDays)
        contentView.findViewById<PlayAndBedTimeItemView>(R.id.limit_dialog_every_week).visible(!isSetForDays)
        contentView.findViewById<LinearLayout>(R.id.limit_dialog_set_for_days_content).visible(isSetForDays)

        if (isSetForDays) {
            // Sent on its own, with no reload after it. The rows are refilled only when a later
            // load runs.
            repositoryModel.send(Commands.SaveKidDaysIndividuallyCommand).unsafeRunAsyncWithLog()
        } else {
            repositoryModel.send(Commands.SaveKidAllWeekCommand).unsafeRunAsyncWithLog()
        }
        context?.addReloadUi(ReloadUi.TimeLimitReloadUi)
    }

    companion object {
        const val colorKey = "colorKey"

        /**
         * The color is stored only when it is non-null. Without it, setupDialog reads 0 and keeps
         * the layout's own colors.
         */
        fun newInstance(isPremium: Boolean, @ColorInt color: Int? = null): LimitDialogFragment {
            val dialog = LimitDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("isPremium", isPremium)
            color?.let {
                bundle.putInt(colorKey, it)
            }
            dialog.arguments = bundle
            return dialog
        }
    }
}
