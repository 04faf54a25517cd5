// Stand-in for kotlin-android-extensions' synthetic accessors of layout activity_wizard (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.activity_wizard

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.WizardSelectedItemrView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Each read calls findViewById anew, unlike the plugin's Activity accessors, which cache each
 * found view after the first lookup.
 */
val Activity.wizard_content: FrameLayout get() = findViewById(R.id.wizard_content)
val Activity.wizard_content_next_button: FloatingActionButton get() = findViewById(R.id.wizard_content_next_button)
val Activity.wizard_content_step_1_name_text: EditText get() = findViewById(R.id.wizard_content_step_1_name_text)
val Activity.wizard_content_step_2: RecyclerView get() = findViewById(R.id.wizard_content_step_2)
val Activity.wizard_content_step_6_big_buck: WizardSelectedItemrView get() = findViewById(R.id.wizard_content_step_6_big_buck)
val Activity.wizard_header: FrameLayout get() = findViewById(R.id.wizard_header)
val Activity.wizard_header_reveal: ImageView get() = findViewById(R.id.wizard_header_reveal)
