/*
 * Shows a bottom sheet for editing a kid's name, color and sex. It stores each choice through
 * models that share one repository service. On setup it inflates one content view and asks a model
 * to load the kid, then fills the controls from that model's state. Color and sex taps are saved
 * at once through a stateless model. The name is saved only when the sheet is hidden or back is
 * pressed. That save goes to a separate close model, whose result is passed to the target fragment
 * before the dialog dismisses itself. The target fragment is detached while state is saved and put
 * back on start.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addReloadUi
import akme.gone
import akme.isShowAdsAlways
import akme.openPreferencesKidInfoDialog
import akme.sexChanged
import akme.targetFragmentAdded
import akme.tintColor
import akme.unsafeRunAsyncWithLog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.KidInfoDialogModel
import com.bramerex.actors.preferences.KidInfoDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.KidSex
import com.bramerex.models.ReloadUi
import com.bramerex.services.RepositoryService
import com.bramerex.ui.preferences.CustomizeListener

import kotlinx.android.synthetic.main.kid_info_dialog_fragment.view.*

class KidInfoDialogFragment : BottomSheetDialogFragment() {

    // Swiping the sheet hidden starts the same name save as the back key, so the close observer
    // still notifies the target and dismisses.
    private val bottomSheetBehaviorCallback = object: BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                closeModel.send(Commands.LoadKidAndSaveNameCommand(contentView.kid_dialog_name_text.text.toString())).unsafeRunAsyncWithLog()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    // One service instance backs all three models, so loads and saves go through the same
    // repository object.
    private val repositoryService = RepositoryService()
    // This model comes from ViewModelProviders scoped to this fragment, while closeModel is
    // constructed directly.
    private val kidInfoDialogModel by lazy {
        ViewModelProviders.of(this, KidInfoDialogModelFactory(repositoryService)).get(KidInfoDialogModel::class.java)
    }
    private val repositoryModel = RepositoryStatelessModel(repositoryService)
    // The close model is kept apart from the loading model so its kidState emits only the result
    // of the closing save. Its observer therefore never reacts to the initial load.
    private val closeModel = KidInfoDialogModel(repositoryService)
    // Holds the target fragment, with its request code, between onSaveInstanceState and the next
    // onStart; -1 means no code.
    private var pausedTarget: Fragment? = null
    private var pausedRequestCode = -1

    // A view's position in this list is its color value. For example, the fourth view gets tag 3
    // and saves color 3.
    private val monsters: List<View> by lazy {
        listOf(
                contentView.kid_dialog_monster_0_content,
                contentView.kid_dialog_monster_1_content,
                contentView.kid_dialog_monster_2_content,
                contentView.kid_dialog_monster_3_content,
                contentView.kid_dialog_monster_4_content,
                contentView.kid_dialog_monster_5_content
        )
    }

    // Inflated without a parent on first access. Every view lookup and listener in this class uses
    // this single instance.
    val contentView: View by lazy { View.inflate(context, R.layout.kid_info_dialog_fragment, null) }
    private val firebaseAnalytics by lazy { activity?.let { FirebaseAnalytics.getInstance(it) } }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)
        firebaseAnalytics?.openPreferencesKidInfoDialog()
        activity?.let { activity ->
            val isPremium = if (activity.isShowAdsAlways()) false else arguments?.getBoolean("isPremium", false) ?: false
        }
        contentView.kid_dialog_ads?.gone()

        // Null states are ignored. Each loaded kid refills the name, color and sex controls.
        kidInfoDialogModel.kidState.observe(this, Observer {
            if (it != null) {
                loadKid(it)
            }
        })

        // A non-null kid means the close save finished. The theme reload is queued, the target
        // gets the kid, and the dialog dismisses.
        closeModel.kidState.observe(this, Observer {
            if (it != null) {
                context?.addReloadUi(ReloadUi.ThemeReloadUi)
                (targetFragmentAdded() as CustomizeListener?)?.loadKid(it)
                dismiss()
            }
        })

        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Sending only on ACTION_DOWN gives one save per press instead of one for the down
                // and one for the up event.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    closeModel.send(Commands.LoadKidAndSaveNameCommand(contentView.kid_dialog_name_text.text.toString())).unsafeRunAsyncWithLog()
                }
            }
            // Consuming back keeps the dialog open until the save completes and the close
            // observer dismisses it.
            keyCode == KeyEvent.KEYCODE_BACK
        }

        ((contentView.parent as? View)?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
                ?.let { it as? BottomSheetBehavior<*> }?.apply {
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        // Sent after the observers are registered, so the loaded state is observed.
        kidInfoDialogModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()

        monsters.forEachIndexed { index, view ->
            view.tag = index
            view.setOnClickListener {
                // Reads back the index stored as the tag above.
                val color = it.tag as Int
                selectColor(color)
                repositoryModel.send(Commands.SaveKidColorCommand(color)).unsafeRunAsyncWithLog()
            }
        }

        contentView.kid_dialog_boy_content?.setOnClickListener { selectSex(KidSex.Boy); repositoryModel.send(Commands.SaveKidSexCommand(KidSex.Boy)).unsafeRunAsyncWithLog() }
        contentView.kid_dialog_girl_content?.setOnClickListener { selectSex(KidSex.Girl); repositoryModel.send(Commands.SaveKidSexCommand(KidSex.Girl)).unsafeRunAsyncWithLog() }
        // Unchecking resets the sex to Boy, not to whatever was chosen before.
        contentView.kid_dialog_does_no_matter?.setOnCheckedChangeListener { _, isChecked ->
            selectSex(if (isChecked) KidSex.DoesNotMatter else KidSex.Boy)
            repositoryModel.send(Commands.SaveKidSexCommand(if (isChecked) KidSex.DoesNotMatter else KidSex.Boy)).unsafeRunAsyncWithLog()
        }
    }

    override fun onStart() {
        super.onStart()
        // Reattaches the target held since the state was saved, keeping its request code, then
        // drops the held reference.
        pausedTarget?.let { setTargetFragment(it, pausedRequestCode) }
        pausedTarget = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pausedTarget = targetFragment
        pausedRequestCode = targetRequestCode
        // The target is detached only after the superclass has saved its state. It is kept in
        // pausedTarget until onStart.
        setTargetFragment(null, -1)
    }

    private fun selectColor(color: Int) {
        monsters.forEach { it.background = null }
        // getOrNull means an out-of-range color, such as 6 or -1, just leaves every icon
        // unhighlighted.
        monsters.getOrNull(color)?.setBackgroundResource(R.drawable.bg_select_icon)
    }

    // Both highlights are cleared first. Girl or Boy enables and darkens both icons and highlights
    // the chosen one. DoesNotMatter disables both, greys them and highlights neither. Analytics
    // are logged on every call, loads included.
    private fun selectSex(sex: KidSex) {
        firebaseAnalytics?.sexChanged(sex)
        contentView.kid_dialog_boy_content.background = null
        contentView.kid_dialog_girl_content.background = null
        if (sex == KidSex.Girl) {
            contentView.kid_dialog_girl_content.isEnabled = true
            contentView.kid_dialog_boy_content.isEnabled = true
            contentView.kid_dialog_girl.tintColor(Color.BLACK)
            contentView.kid_dialog_boy.tintColor(Color.BLACK)
            contentView.kid_dialog_girl_content.setBackgroundResource(R.drawable.bg_select_icon)
        } else if (sex == KidSex.Boy) {
            contentView.kid_dialog_girl_content.isEnabled = true
            contentView.kid_dialog_boy_content.isEnabled = true
            contentView.kid_dialog_girl.tintColor(Color.BLACK)
            contentView.kid_dialog_boy.tintColor(Color.BLACK)
            contentView.kid_dialog_boy_content.setBackgroundResource(R.drawable.bg_select_icon)
        } else if (sex == KidSex.DoesNotMatter) {
            contentView.kid_dialog_girl_content.isEnabled = false
            contentView.kid_dialog_boy_content.isEnabled = false
            contentView.kid_dialog_girl.tintColor(Color.LTGRAY)
            contentView.kid_dialog_boy.tintColor(Color.LTGRAY)
        }
    }

    private fun loadKid(kid: Kid) {
        contentView.kid_dialog_name_text.setText(kid.name)
        selectColor(kid.color)
        // Checking the box runs its change listener when the state changes. That listener applies
        // the look and also sends a save command.
        if (kid.sex == KidSex.DoesNotMatter) {
            contentView.kid_dialog_does_no_matter?.isChecked = true
        } else {
            selectSex(kid.sex)
        }
    }

    companion object {

        /**
         * The flag is stored under the same key that setupDialog reads, defaulting to false there.
         */
        fun newInstance(isPremium: Boolean): KidInfoDialogFragment {
            val instance = KidInfoDialogFragment()
            val args = Bundle()
            args.putBoolean("isPremium", isPremium)
            instance.arguments = args
            return instance
        }

    }

}
