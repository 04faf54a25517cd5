// Stand-in for kotlin-android-extensions' synthetic accessors of layout video (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.video

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bramerex.R
import com.google.android.exoplayer2.ui.PlayerView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.player_view: PlayerView get() = findViewById(R.id.player_view)
val Activity.video_action: Button get() = findViewById(R.id.video_action)
val Activity.video_message_content: LinearLayout get() = findViewById(R.id.video_message_content)
val Activity.video_message: TextView get() = findViewById(R.id.video_message)
