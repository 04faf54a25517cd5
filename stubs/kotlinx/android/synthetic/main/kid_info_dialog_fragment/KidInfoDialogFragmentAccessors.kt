// Stand-in for kotlin-android-extensions' synthetic accessors of layout kid_info_dialog_fragment (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.kid_info_dialog_fragment.view

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.bramerex.R

val View.kid_dialog_name_text: EditText get() = findViewById(R.id.kid_dialog_name_text)
val View.kid_dialog_monster_0_content: View get() = findViewById(R.id.kid_dialog_monster_0_content)
val View.kid_dialog_monster_1_content: View get() = findViewById(R.id.kid_dialog_monster_1_content)
val View.kid_dialog_monster_2_content: View get() = findViewById(R.id.kid_dialog_monster_2_content)
val View.kid_dialog_monster_3_content: View get() = findViewById(R.id.kid_dialog_monster_3_content)
val View.kid_dialog_monster_4_content: View get() = findViewById(R.id.kid_dialog_monster_4_content)
val View.kid_dialog_monster_5_content: View get() = findViewById(R.id.kid_dialog_monster_5_content)
val View.kid_dialog_ads: LinearLayout get() = findViewById(R.id.kid_dialog_ads)
val View.kid_dialog_boy_content: LinearLayout get() = findViewById(R.id.kid_dialog_boy_content)
val View.kid_dialog_girl_content: LinearLayout get() = findViewById(R.id.kid_dialog_girl_content)
val View.kid_dialog_does_no_matter: CheckBox get() = findViewById(R.id.kid_dialog_does_no_matter)
val View.kid_dialog_boy: ImageView get() = findViewById(R.id.kid_dialog_boy)
val View.kid_dialog_girl: ImageView get() = findViewById(R.id.kid_dialog_girl)
