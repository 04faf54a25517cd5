/*
 * Shows the current month's app usage: a header with the month name, total foreground time and a
 * three-place podium, then a list of the remaining apps. On view creation it sends a load command
 * for the current month and year to a fragment-scoped view model. Each non-null emission of the
 * model's usage state goes to loadSummary, which fills the header and replaces the list adapter.
 */
package com.bramerex.ui.preferences

import akme.getMonthAndYearString
import akme.extractDate
import akme.gone
import akme.openPreferencesSummaryMonth
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.SummaryMonthModel
import com.bramerex.actors.preferences.SummaryMonthModelFactory
import com.bramerex.models.AppUsageStats
import com.bramerex.models.Commands
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.HourView
import com.bramerex.ui.commons.widgets.PodiumItemView
import com.bramerex.ui.preferences.adapters.SummaryMonthAdapter

import java.util.Date

class SummaryMonthFragment : Fragment() {
    companion object {
        fun newInstance(isPremium: Boolean) =
            SummaryMonthFragment().apply {
                // The flag is kept in the fragment arguments under the key "isPremium", so it
                // survives re-creation of the fragment by the system.
                arguments = bundleOf("isPremium" to isPremium)
            }
    }

    /**
     * Created on first access and scoped to this fragment, so the same model and its state are
     * returned across configuration changes.
     */
    private val summaryModel by lazy {
        ViewModelProviders.of(
            this,
            SummaryMonthModelFactory(EventsService(), RepositoryService())
        )[SummaryMonthModel::class.java]
    }

    /**
     * Resolved once, on first access; it is null if no activity is attached at that moment, and
     * then the analytics call below is skipped.
     */
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.summary_month_fragment, container, false)

        summaryModel.appUsageStatsState.observe(
            viewLifecycleOwner,
            Observer {
                // Null states are ignored, which leaves the previous header and list in place.
                it?.let {
                    loadSummary(it)
                }
            }
        )

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics?.openPreferencesSummaryMonth()

        val (year, month) = Date().extractDate()

        requireView().findViewById<TextView>(R.id.summary_month_header_month).apply {
            text = java.util.Calendar.getInstance().getMonthAndYearString(this@SummaryMonthFragment.resources)
        }

        // The command runs asynchronously. Results arrive through appUsageStatsState, not as a
        // return value, and failures are only logged.
        summaryModel.send(Commands.LoadSummaryMonthCommand(month = month, year = year)).unsafeRunAsyncWithLog()

        // Scrolls the header content together with the list
        requireView().findViewById<RecyclerView>(R.id.summary_month_recycler).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val headerContentView = requireView().findViewById<LinearLayout>(R.id.summary_month_header_content)
                    // Both lookups return the same header view, so each event moves the header by
                    // -dy from where it already is. For example, scrolling down 10 and then 15
                    // pixels lifts it 25 pixels.
                    val initialYPosition = requireView().findViewById<LinearLayout>(R.id.summary_month_header_content)

                    headerContentView.y = initialYPosition.y - dy
                }
            }
        )
    }

    private fun loadSummary(usage: List<AppUsageStats>) {
        // Each entry's milliseconds are converted to Int and summed before dividing by 1000. For
        // example, 90000 ms and 30500 ms give 120 seconds.
        val totalSumTime = usage.map { it.totalTimeInForeground.toInt() }.sum() / 1000

        requireView().findViewById<HourView>(R.id.summary_month_header_hour).setTime(totalSumTime)

        // The first three entries, in list order, fill podium places 1 to 3. A place without an
        // entry is set to gone, so shorter lists collapse the podium.
        usage.getOrNull(0).let {
            if (it != null) {
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_first).visible()
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_first).setData(1, it)
            } else
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_first).gone()
        }

        usage.getOrNull(1).let {
            if (it != null) {
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_second).visible()
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_second).setData(2, it)
            } else
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_second).gone()
        }

        usage.getOrNull(2).let {
            if (it != null) {
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_third).visible()
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_third).setData(3, it)
            } else
                requireView().findViewById<PodiumItemView>(R.id.summary_month_header_podium_third).gone()
        }

        requireView().findViewById<RecyclerView>(R.id.summary_month_recycler).apply {
            // Entries from index 3 onward go to the list. With three or fewer entries, drop yields
            // an empty list.
            adapter = SummaryMonthAdapter(usage.drop(3))
        }
    }
}
