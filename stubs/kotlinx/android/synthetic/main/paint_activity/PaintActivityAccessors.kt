// Stand-in for kotlin-android-extensions' synthetic accessors of layout paint_activity (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.paint_activity

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.byox.drawview.views.DrawView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Calls findViewById on every read, unlike the plugin's Activity accessors, which cache each view
 * found.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.paint_view: DrawView get() = findViewById(R.id.paint_view)
val Activity.current_tool: TextView get() = findViewById(R.id.current_tool)
val Activity.fab_save: FloatingActionButton get() = findViewById(R.id.fab_save)
val Activity.progress_bar: FrameLayout get() = findViewById(R.id.progress_bar)
val Activity.rootView: ConstraintLayout get() = findViewById(R.id.rootView)
val Activity.constraint_tools: RecyclerView get() = findViewById(R.id.constraint_tools)
