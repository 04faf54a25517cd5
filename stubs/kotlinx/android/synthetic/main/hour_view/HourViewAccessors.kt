// Stand-in for kotlin-android-extensions' synthetic accessors of layout hour_view (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.hour_view.view

import android.view.View
import android.widget.TextView
import com.bramerex.R

val View.summary_stats_day_hour: TextView get() = findViewById(R.id.summary_stats_day_hour)
val View.summary_stats_day_minutes: TextView get() = findViewById(R.id.summary_stats_day_minutes)
val View.summary_stats_day_seconds: TextView get() = findViewById(R.id.summary_stats_day_seconds)
