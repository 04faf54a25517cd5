/*
 * Shows one day's device usage in a bottom-sheet dialog, with a single RecyclerView that lists
 * either per-app usage or a timeline of events. The day arrives as a serialized Calendar in the
 * arguments. setupDialog sets the content view, subscribes to the view model's two LiveData
 * streams and then sends a load command for that day's summary. Switching tabs sends either the
 * events command or the summary command for the same day, and whichever stream then emits replaces
 * the list's adapter and decoration. Dragging the sheet to its hidden state dismisses the
 * fragment.
 */
package com.bramerex.ui.preferences.dialogs

import akme.gone
import akme.isShowAdsAlways
import akme.openDailyStatDialog
import akme.timelineEvents
import akme.toDateCompleteString
import akme.unsafeRunAsyncWithLog
import akme.usageApps

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import arrow.core.Tuple3

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.SummaryDialogModel
import com.bramerex.actors.preferences.SummaryDialogModelFactory
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.DailyUsageStats
import com.bramerex.models.Event
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.decorations.DividerDecoration
import com.bramerex.ui.commons.decorations.TimelineDecoration
import com.bramerex.ui.preferences.adapters.AppUsageStatAdapter
import com.bramerex.ui.preferences.adapters.EventsAdapter

import java.util.Calendar

class UsageStatDialogFragment : BottomSheetDialogFragment() {
  companion object {
    const val KEY_CALENDAR = "KEY_CALENDAR"

    /**
     * The Calendar must be stored here for any data to load, because setupDialog skips every load
     * command when the argument is missing or is not a Calendar.
     */
    fun newInstance(isPremium: Boolean, calendar: Calendar): UsageStatDialogFragment {
      val fragment = UsageStatDialogFragment()
      val bundle = Bundle()
      bundle.putSerializable(KEY_CALENDAR, calendar)
      bundle.putBoolean("isPremium", isPremium)
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * Dismissing on STATE_HIDDEN stops a swiped-away sheet from leaving the dialog fragment open but
   * invisible.
   */
  private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss()
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
  }

  /**
   * This is null while the fragment has no activity, so every analytics call goes through a safe
   * call.
   */
  private val firebaseAnalytics by lazy {
    activity?.let { FirebaseAnalytics.getInstance(it) }
  }
  /**
   * The model is scoped to this fragment through ViewModelProviders, and the factory with its two
   * services is only used when that model does not yet exist.
   */
  private val summaryDayModel: SummaryDialogModel by lazy {
    ViewModelProviders.of(
        this,
        SummaryDialogModelFactory(
            EventsService(),
            RepositoryService()
        )
    )
        .get(SummaryDialogModel::class.java)
  }

  /**
   * The view is inflated once on first use and then reused, so the dialog, the bottom-sheet lookup
   * and both load methods all work on the same view tree.
   */
  private val contentView by lazy {
    View.inflate(context, R.layout.usage_stat_dialog_fragment, null)
  }

  override fun setupDialog(dialog: Dialog, style: Int) {
    super.setupDialog(dialog, style)
    dialog.setContentView(contentView)

    firebaseAnalytics?.openDailyStatDialog()
    firebaseAnalytics?.usageApps()

    activity?.let {
      if (!it.isShowAdsAlways()) arguments?.getBoolean("isPremium", false)
    }
    // The ads container is always hidden
    contentView.findViewById<LinearLayout>(R.id.usage_stat_dialog_ads)?.gone()

    // Set Data
    summaryDayModel.dailyUsageStatsState.observe(
        this,
        Observer<DailyUsageStats> {
          // Null emissions from the LiveData are ignored and leave the current list unchanged.
          if (it != null) {
            loadApps(it)
          }
        }
    )

    summaryDayModel.eventsState.observe(
        this,
        Observer<Tuple3<List<Event>, List<Application>, String>> {
          if (it != null) {
            loadEvents(it.a, it.b, it.c)
          }
        }
    )

    // Set on CoordinatorLayout.LayoutParams.Behavior for changing peekHeight and adding callbacks
    val view = contentView.parent as? View
    // The sheet container is the parent of the content view; if any of these safe casts fails, the
    // peek height and the hide callback are simply not set.
    val layoutParams = view?.layoutParams as? CoordinatorLayout.LayoutParams
    val behavior = layoutParams?.behavior as? BottomSheetBehavior<*>

    if (behavior != null) {
      behavior.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
      behavior.setBottomSheetCallback(bottomSheetBehaviorCallback)
    }

    val calendar = arguments?.getSerializable(KEY_CALENDAR) as? Calendar
    if (calendar != null) {

      // This first load fills the list before any tab is selected, so the summary can appear
      // without a tab change.
      summaryDayModel.send(Commands.LoadSummaryDayCommand(RepositoryService.kidId, calendar)).unsafeRunAsyncWithLog()

      contentView.findViewById<TextView>(R.id.usage_stat_dialog_title).text =
          calendar.toDateCompleteString(resources)
      contentView.findViewById<TabLayout>(R.id.usage_stat_dialog_tabs).addOnTabSelectedListener(
          object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
              // Position 1 loads the events timeline, and every other position loads the summary;
              // a null tab counts as position 0, so it also loads the summary.
              if ((tab?.position ?: 0) == 1) {
                firebaseAnalytics?.timelineEvents()
                summaryDayModel.send(Commands.LoadEventsDayCommand(RepositoryService.kidId, calendar))
                    .unsafeRunAsyncWithLog()
              } else {
                firebaseAnalytics?.usageApps()
                summaryDayModel.send(Commands.LoadSummaryDayCommand(RepositoryService.kidId, calendar))
                    .unsafeRunAsyncWithLog()
              }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
          })
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Clears the target fragment reference once the instance state has been saved.
    setTargetFragment(null, -1)
  }

  private fun loadApps(dailyUsageStats: DailyUsageStats) {
    // Only the decoration at index 0 is removed before a new one is added, so switching tabs
    // repeatedly keeps one divider or timeline decoration at a time, provided nothing else adds
    // decorations to this list.
    if (contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).itemDecorationCount > 0) {
      contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).removeItemDecorationAt(
          0)
    }
    // With no context the adapter is still replaced, but the list is left with no decoration.
    context?.let { c ->
      contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler)
          .addItemDecoration(DividerDecoration(c))
    }
    contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).adapter =
        AppUsageStatAdapter(dailyUsageStats.apps)
  }

  /**
   * This follows the same steps as loadApps, using the timeline decoration and an adapter that
   * receives the events, the applications and the name.
   */
  private fun loadEvents(events: List<Event>, apps: List<Application>, kidName: String) {
    if (contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).itemDecorationCount > 0) {
      contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).removeItemDecorationAt(
          0)
    }
    context?.let { c ->
      contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler)
          .addItemDecoration(TimelineDecoration(c))
    }
    contentView.findViewById<RecyclerView>(R.id.usage_stat_dialog_recycler).adapter =
        EventsAdapter(events, apps, kidName)
  }
}
