// Stand-in for kotlin-android-extensions' synthetic accessors of layout summary_fragment (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.summary_fragment.view

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.ui.commons.widgets.HourView
import com.bramerex.ui.commons.widgets.PodiumItemView

val View.summary_recycler: RecyclerView get() = findViewById(R.id.summary_recycler)
val View.summary_header_content: LinearLayout get() = findViewById(R.id.summary_header_content)
val View.summary_header_hour: HourView get() = findViewById(R.id.summary_header_hour)
val View.summary_header_podium_first: PodiumItemView get() = findViewById(R.id.summary_header_podium_first)
val View.summary_header_podium_second: PodiumItemView get() = findViewById(R.id.summary_header_podium_second)
val View.summary_header_podium_third: PodiumItemView get() = findViewById(R.id.summary_header_podium_third)
