/*
 * Shows daily usage statistics, with the first day in a header and every later day in a
 * RecyclerView. The view observes the model's dailyUsageStatsState, then sends a load command; the
 * results reach loadSummary through that observer. Within the first day, the total foreground time
 * and up to three apps fill the header podium. Tapping the header or a list row opens a dialog for
 * that day. The premium flag comes from the fragment arguments and is passed on to the dialog.
 */
package com.bramerex.ui.preferences

import akme.gone
import akme.openPreferencesSummary
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import arrow.data.k

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.SummaryModel
import com.bramerex.actors.preferences.SummaryModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.DailyUsageStats
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.preferences.adapters.SummaryAdapter
import com.bramerex.ui.preferences.dialogs.UsageStatDialogFragment

import kotlinx.android.synthetic.main.summary_fragment.view.*

class SummaryFragment : Fragment() {

    private val summaryModel: SummaryModel by lazy {
        ViewModelProviders
            .of(this, SummaryModelFactory(EventsService(), RepositoryService()))
            .get(SummaryModel::class.java)
    }

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.summary_fragment, container, false)
        // Missing arguments or a missing key both give false.
        val isPremium = arguments?.getBoolean(PreferencesActivity.premiumKey, false) == true
        // Tied to the view lifecycle, so the observer goes away with the view. Null values are
        // ignored.
        summaryModel.dailyUsageStatsState.observe(viewLifecycleOwner, Observer {
            it?.let { loadSummary(isPremium, it) }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        firebaseAnalytics?.openPreferencesSummary()
        // The result is not read here; it reaches the screen through the dailyUsageStatsState
        // observer.
        summaryModel.send(Commands.LoadSummaryCommand()).unsafeRunAsyncWithLog()
        // Each scroll shifts the header's y by the negative of dy. For example, dy = 30 moves it
        // up 30 pixels.
        requireView().summary_recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scroll the header together with the list
                this@SummaryFragment.requireView().summary_header_content.y =
                        this@SummaryFragment.requireView().summary_header_content.y - dy
            }
        })
    }

    private fun loadSummary(isPremium: Boolean, usage: List<DailyUsageStats>) {
        // Opens the dialog for one day's calendar with this fragment as target. Nothing happens if
        // fragmentManager is null.
        val showDailyStat: (DailyUsageStats) -> Unit = {
            fragmentManager?.let { fm ->
                UsageStatDialogFragment.newInstance(isPremium, it.calendar).apply {
                    setTargetFragment(this@SummaryFragment, 0)
                    show(fm, null)
                }
            }
        }
        usage.firstOrNull()?.let { dailyStats ->
            requireView().summary_header_content.setOnClickListener { showDailyStat(dailyStats) }
            // Adds up each app's foreground time, then integer division turns it into seconds. For
            // example, 90500 gives 90.
            val totalTime = dailyStats.apps.k().sumBy { it.totalTimeInForeground.toInt() }
            val seconds = totalTime / 1000
            requireView().summary_header_hour.setTime(seconds)
            // Podium slots use app indexes 0, 1 and 2 with ranks 1 to 3. A day with only two apps
            // hides the third slot.
            dailyStats.apps.getOrNull(0)?.let {
                requireView().summary_header_podium_first.visible()
                requireView().summary_header_podium_first.setData(1, it)
            } ?: requireView().summary_header_podium_first.gone()
            dailyStats.apps.getOrNull(1)?.let {
                requireView().summary_header_podium_second.visible()
                requireView().summary_header_podium_second.setData(2, it)
            } ?: requireView().summary_header_podium_second.gone()
            dailyStats.apps.getOrNull(2)?.let {
                requireView().summary_header_podium_third.visible()
                requireView().summary_header_podium_third.setData(3, it)
            } ?: requireView().summary_header_podium_third.gone()
        }
        // Every day after the first goes to the list. An empty usage list leaves the header
        // unchanged and gives an empty adapter.
        requireView().summary_recycler.adapter = SummaryAdapter(usage.drop(1)) { showDailyStat(it) }
    }

    companion object {
        /**
         * Used by PreferencesActivity so the premium flag survives recreation as a fragment
         * argument.
         */
        fun newInstance(isPremium: Boolean): SummaryFragment {
            val fragment = SummaryFragment()
            val bundle = Bundle()
            bundle.putBoolean(PreferencesActivity.premiumKey, isPremium)
            fragment.arguments = bundle
            return fragment
        }
    }

}
