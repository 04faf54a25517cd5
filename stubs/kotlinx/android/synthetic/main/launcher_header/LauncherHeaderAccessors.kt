// Stand-in for kotlin-android-extensions' synthetic accessors of layout launcher_header (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.launcher_header.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.MonsterHeaderView

val View.launcher_header_content: LinearLayout get() = findViewById(R.id.launcher_header_content)
val View.launcher_header_monster_content: View get() = findViewById(R.id.launcher_header_monster_content)
val View.launcher_header_monster_tell_content: LinearLayout get() = findViewById(R.id.launcher_header_monster_tell_content)
val View.launcher_header_avatar: ImageView get() = findViewById(R.id.launcher_header_avatar)
val View.launcher_header_monster: MonsterHeaderView get() = findViewById(R.id.launcher_header_monster)
val View.launcher_header_name: TextView get() = findViewById(R.id.launcher_header_name)
val View.launcher_header_icon_tell: ImageView get() = findViewById(R.id.launcher_header_icon_tell)
val View.launcher_header_message: TextView get() = findViewById(R.id.launcher_header_message)
