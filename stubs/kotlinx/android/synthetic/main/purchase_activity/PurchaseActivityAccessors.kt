// Stand-in for kotlin-android-extensions' synthetic accessors of layout purchase_activity (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.purchase_activity

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bramerex.R
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.commons.widgets.PurchaseButtonView

/**
 * Each read calls findViewById anew, unlike the plugin's Activity accessors, which cache each
 * found view after the first lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.purchase_in_app: PurchaseButtonView get() = findViewById(R.id.purchase_in_app)
val Activity.purchase_subs: PurchaseButtonView get() = findViewById(R.id.purchase_subs)
val Activity.go_to_app: Button get() = findViewById(R.id.go_to_app)
val Activity.purchase_local_price: TextView get() = findViewById(R.id.purchase_local_price)
val Activity.purchase_remote_price: TextView get() = findViewById(R.id.purchase_remote_price)
val Activity.purchase_progress_bar: ProgressBar get() = findViewById(R.id.purchase_progress_bar)
val Activity.purchase_content: LinearLayout get() = findViewById(R.id.purchase_content)
val Activity.purchase_message: MessageView get() = findViewById(R.id.purchase_message)
