/*
 * Runs a setup wizard inside one activity: a welcome screen (step 0), six content steps and a
 * closing screen (step 7), all in one layout and shown or hidden by setStep. onCreate registers
 * model observers, click handlers and view paddings, then asks the wizard model to load apps and
 * the kid record and opens step 0. LiveData from the wizard model flows back into loadApps,
 * loadLimit and the photo and video loaders, while user choices go to repositoryModel as commands
 * run asynchronously. A bottom sheet holds a PIN view whose OK result reloads step 5. animateViews
 * moves between steps by fading the old view out before the new one fades in.
 */
package com.bramerex.ui.wizard

import akme.Akme
import akme.AnimationInfo
import akme.WizardInlineState
import akme.animateObjectsPlayTogether
import akme.animationEnd
import akme.animationStart
import akme.addAllReloadsUi
import akme.appChanged
import akme.behavior
import akme.checkCameraPermission
import akme.checkDrawOverlayPermission
import akme.checkStoredPermission
import akme.checkUsageStatsPermission
import akme.fromHtmlCompat
import akme.getBedTimeTitle
import akme.getCompatColor
import akme.getCompatVectorDrawable
import akme.getDrawableByName
import akme.getNavigationBarHeight
import akme.getPIN
import akme.getPlayTimeItems
import akme.getStringByName
import akme.getThemeColor
import akme.getTitle
import akme.gone
import akme.invisible
import akme.openWizard
import akme.pin
import akme.sexChanged
import akme.setWizardInlineShowed
import akme.setWizardShowed
import akme.snackbar
import akme.tintColor
import akme.toPx
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible
import arrow.effects.extensions.io.monad.binding

import android.animation.AnimatorSet
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.GalleryDialogModel
import com.bramerex.actors.preferences.GalleryDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.actors.wizard.WizardModel
import com.bramerex.actors.wizard.WizardModelFactory
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.models.Kid
import com.bramerex.models.KidSex
import com.bramerex.services.AlbumService
import com.bramerex.services.AppService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.PinType
import com.bramerex.ui.commons.widgets.PinView
import com.bramerex.ui.commons.widgets.WizardSelectedItemrView
import com.bramerex.ui.preferences.adapters.AppsAdapter
import com.bramerex.ui.preferences.dialogs.GalleryDialogFragment
import com.bramerex.ui.preferences.dialogs.LimitDialogFragment
import com.bramerex.ui.preferences.dialogs.PermissionsDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosDialogFragment

import java.io.File

/**
 * Serves as its own AppService and ContextService, so it passes itself twice to WizardModelFactory
 * and returns itself from getContext.
 */
class WizardActivity : AppCompatActivity(), AppService, ContextService {

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    /**
     * Read only by loadLimit, to turn the first play limit's value into a label.
     */
    private val playTimeItems by lazy { resources.getPlayTimeItems() }
    /**
     * List order matches step numbers: index 0 is step 1 and the last entry is step 6, which step
     * 7 fades out through lastOrNull. Being lazy, the lookups run on first use, after onCreate has
     * called setContentView.
     */
    internal val stepsViews by lazy {
        listOf<ViewGroup>(
            findViewById(R.id.wizard_content_step_1),
            findViewById(R.id.wizard_content_step_2),
            findViewById(R.id.wizard_content_step_3),
            findViewById(R.id.wizard_content_step_4),
            findViewById(R.id.wizard_content_step_5),
            findViewById<ViewGroup>(R.id.wizard_content_step_6)
        )
    }
    /**
     * One instance is shared by the wizard model, the gallery dialog model and repositoryModel, so
     * all three work against the same repository service.
     */
    private val repositoryService = RepositoryService()
    /**
     * Starts empty. Whatever it holds when step 7 opens is put into the closing message.
     */
    internal var name = ""
    internal var firstTryForPermissions = true
    /**
     * Index of the tip shown on the closing screen. It cycles 0, 1, 2 and picks resources by name
     * in reloadFatherInfo.
     */
    private var fatherInfoStep = 0

    override fun getContext(): Context = this

    /**
     * ViewModelProviders keys the model to this activity, so the factory is only used when no
     * WizardModel exists yet for it, and the same model survives configuration changes.
     */
    internal val wizardModel by lazy {
        val factory = WizardModelFactory(this, this, repositoryService)
        ViewModelProviders.of(this, factory)[WizardModel::class.java]
    }
    internal val galleryDialogModel by lazy {
        val factory = GalleryDialogModelFactory(repositoryService, AlbumService())
        ViewModelProviders.of(this, factory)[GalleryDialogModel::class.java]
    }
    /**
     * Created eagerly with the activity rather than lazily, and not kept by ViewModelProviders, so
     * a recreated activity gets a new one.
     */
    internal val repositoryModel = RepositoryStatelessModel(repositoryService)

    /**
     * Order matters: views must be inflated before any lookup, and observers are registered before
     * the load commands are sent, so the loaded apps and kid reach loadApps and loadLimit. Every
     * creation, including recreation, reopens the wizard at step 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)

        firebaseAnalytics.openWizard()
        findViewById<View>(android.R.id.content).systemUiVisibility = 10000

        observeModel()
        registerThings()
        prepareViews()

        // Inside the IO binding each ! waits for its command, so the kid is loaded only after the
        // apps command has finished.
        binding {
            !wizardModel.send(Commands.LoadAppsCommand())
            !wizardModel.send(Commands.LoadKidCommand)
        }.unsafeRunAsyncWithLog()
        // Steps 1, 4 and 5 are filled up front. Step 6 is loaded only when setStep reaches it,
        // because it queries device photos.
        reloadStep1()
        reloadStep4()
        reloadStep5()
        setStep(0)
    }

    private fun observeModel() {
        // Each observer drops null emissions, so the load methods never see null.
        wizardModel.appSelectionState.observe(this, Observer {
            if (it != null) loadApps(it.apps, it.selectedApps)
        })
        wizardModel.kidState.observe(this, Observer {
            if (it != null) loadLimit(it)
        })
        wizardModel.photosFromDevice.observe(this, Observer {
            if (it != null) loadPhotosFromDevice(it)
        })
        wizardModel.photosCounterState.observe(this, Observer {
            if (it != null) loadPhotos(it)
        })
        wizardModel.videosCounterState.observe(this, Observer {
            if (it != null) loadVideos(it)
        })
    }

    /**
     * Phones are locked to portrait. Tablets, where is_tablet is true, keep free rotation. The
     * dialogs opened below get true and a per-step colour: colorTheme2 for step 3, colorTheme3 for
     * step 4, and colorTheme5 for both step 6 buttons.
     */
    private fun registerThings() {
        if (!resources.getBoolean(R.bool.is_tablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        findViewById<Button>(R.id.wizard_content_step_3_configure).setOnClickListener {
            val bottomSheetDialogFragment =
                LimitDialogFragment.newInstance(true, resources.getCompatColor(R.color.colorTheme2))
            bottomSheetDialogFragment.show(supportFragmentManager, null)
        }
        findViewById<Button>(R.id.wizard_content_step_4_configure).setOnClickListener {
            val bottomSheetDialogFragment =
                PermissionsDialogFragment.newInstance(
                    true,
                    resources.getCompatColor(R.color.colorTheme3)
                )
            bottomSheetDialogFragment.show(supportFragmentManager, null)
        }
        findViewById<ImageView>(R.id.wizard_content_step_6_add_photos).setOnClickListener {
            val bottomSheetDialogFragment = GalleryDialogFragment.newInstance(
                true,
                resources.getCompatColor(R.color.colorTheme5)
            )
            bottomSheetDialogFragment.show(supportFragmentManager, null)
        }
        findViewById<ImageView>(R.id.wizard_content_step_6_add_videos).setOnClickListener {
            val bottomSheetDialogFragment = VideosDialogFragment.newInstance(
                true,
                resources.getCompatColor(R.color.colorTheme5)
            )
            bottomSheetDialogFragment.show(supportFragmentManager, null)
        }
    }

    /**
     * Every content area gets bottom padding equal to the navigation bar height, so its last item
     * can scroll above the bar. Welcome, step 2 and the closing screen also get the 16 margin on
     * the other three sides.
     */
    private fun prepareViews() {
        val margin = resources.toPx(16F)
        val navigationBarHeight = resources.getNavigationBarHeight(windowManager)
        findViewById<ScrollView>(R.id.wizard_content_welcome)
            .setPadding(margin, margin, margin, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_step_1)
            .setPadding(0, 0, 0, navigationBarHeight)
        findViewById<RecyclerView>(R.id.wizard_content_step_2)
            .setPadding(margin, margin, margin, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_step_3)
            .setPadding(0, 0, 0, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_step_4)
            .setPadding(0, 0, 0, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_step_5)
            .setPadding(0, 0, 0, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_step_6)
            .setPadding(0, 0, 0, navigationBarHeight)
        findViewById<ScrollView>(R.id.wizard_content_enjoy)
            .setPadding(margin, margin, margin, navigationBarHeight)

        // On Lollipop and above, the welcome and launcher buttons are pushed down by twice the
        // margin. Below it, guideline1 is moved down by one margin instead.
        if (Akme.upperOrEqualToLollipop()) {
            (findViewById<FloatingActionButton>(R.id.wizard_content_welcome_button).layoutParams as? LinearLayout.LayoutParams)?.apply {
                topMargin = margin * 2
            }
            (findViewById<FloatingActionButton>(R.id.wizard_content_goto_launcher_button).layoutParams as? LinearLayout.LayoutParams)?.apply {
                topMargin = margin * 2
            }
        } else {
            (findViewById<Guideline>(R.id.guideline1).layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                guideBegin += margin
            }
        }

        findViewById<FloatingActionButton>(R.id.wizard_content_welcome_button)
            .backgroundTintList =
            ColorStateList.valueOf(resources.getThemeColor(0))
        // The bottom sheet starts gone. Its peek height includes the navigation bar height, so the
        // peeking part stays above the bar.
        findViewById<NestedScrollView>(R.id.wizard_bottom_content).gone()
        findViewById<NestedScrollView>(R.id.wizard_bottom_content)
            .behavior()?.apply {
                peekHeight = resources.getDimensionPixelSize(R.dimen.sheet_peek) + navigationBarHeight
                setBottomSheetCallback(bottomSheetBehaviorCallback)
            }
        val bottomMargin = resources.toPx(8F)
        findViewById<ConstraintLayout>(R.id.wizard_bottom_constraint).setPadding(
            bottomMargin,
            bottomMargin,
            bottomMargin,
            bottomMargin + navigationBarHeight
        )
        // The keyboard starts invisible, and bottomSheetBehaviorCallback fades it in as the sheet
        // is dragged up.
        findViewById<PinView>(R.id.wizard_pin_keyboard).invisible()
        findViewById<PinView>(R.id.wizard_pin_keyboard).pinType = PinType.CreatePin
        // The callback receives a Boolean. True logs a PIN access event with an empty detail,
        // refreshes the PIN shown in step 5 and collapses the sheet. False only shows the invalid
        // PIN snackbar.
        findViewById<PinView>(R.id.wizard_pin_keyboard).setOnOkClick {
            firebaseAnalytics.pin(it)
            if (it) {
                repositoryModel.send(
                    Commands.SaveEventCommand(EventAction.ParentalControlAccessByPINAction, "")
                ).unsafeRunAsyncWithLog()
                reloadStep5()
                findViewById<NestedScrollView>(R.id.wizard_bottom_content)
                    .behavior()?.apply {
                    state = BottomSheetBehavior.STATE_COLLAPSED
                }
            } else {
                findViewById<FrameLayout>(R.id.wizard_content).snackbar(R.string.invalid_pin)
            }
        }
        findViewById<TextView>(R.id.wizard_content_father_info_next)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                resources.getCompatVectorDrawable(R.drawable.ic_navigate_next_black_24dp),
                null
            )
    }

    /**
     * Resets step 1 to Boy on every call and saves that choice. Clearing the check box comes
     * before the default selection, so that the default applies whether or not the listener fires
     * on the change.
     */
    private fun reloadStep1() {
        findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content)
            .setOnClickListener {
                selectSex(KidSex.Boy)
                repositoryModel.send(Commands.SaveKidSexCommand(KidSex.Boy)).unsafeRunAsyncWithLog()
            }
        findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content)
            .setOnClickListener {
                selectSex(KidSex.Girl)
                repositoryModel.send(Commands.SaveKidSexCommand(KidSex.Girl)).unsafeRunAsyncWithLog()
            }
        findViewById<CheckBox>(R.id.wizard_content_step_1_does_no_matter)
            .setOnCheckedChangeListener { _, isChecked ->
                val kidSex = if (isChecked) KidSex.DoesNotMatter else KidSex.Boy
                selectSex(kidSex)
                repositoryModel.send(Commands.SaveKidSexCommand(kidSex)).unsafeRunAsyncWithLog()
            }
        findViewById<CheckBox>(R.id.wizard_content_step_1_does_no_matter).isChecked = false
        selectSex(KidSex.Boy)
        repositoryModel.send(Commands.SaveKidSexCommand(KidSex.Boy)).unsafeRunAsyncWithLog()
    }

    /**
     * Called in onCreate and again each time step 4 is entered, so permissions granted in the
     * meantime show as allowed.
     */
    fun reloadStep4() {
        findViewById<TextView>(R.id.wizard_content_step_4_usage_app).text =
            getString(if (checkUsageStatsPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
        findViewById<TextView>(R.id.wizard_content_step_4_overlay).text =
            getString(if (checkDrawOverlayPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
        findViewById<TextView>(R.id.wizard_content_step_4_stored).text =
            getString(if (checkStoredPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
        findViewById<TextView>(R.id.wizard_content_step_4_camera).text =
            getString(if (checkCameraPermission()) R.string.preferences_allowed else R.string.preferences_not_allowed)
    }

    /**
     * Called on creation, on entering step 5 and after a PIN is accepted in the bottom sheet.
     */
    fun reloadStep5() {
        findViewById<TextView>(R.id.wizard_content_step_5_pin).text = getPIN()
    }

    /**
     * Runs each time step 6 is entered. The three loads run one after another, and their results
     * arrive through the photosFromDevice, photosCounterState and videosCounterState observers.
     */
    fun reloadStep6() {
        findViewById<WizardSelectedItemrView>(R.id.wizard_content_step_6_big_buck)
            .setImage(R.drawable.bigbug)
        findViewById<WizardSelectedItemrView>(R.id.wizard_content_step_6_big_buck)
            .setOnClickListener(ReloadStep6Listener(this))

        binding {
            !wizardModel.send(Commands.LoadPhotosFromDeviceCommand())
            !wizardModel.send(Commands.LoadPhotosCommand())
            !wizardModel.send(Commands.LoadVideosCommand())
        }.unsafeRunAsyncWithLog()
    }

    /**
     * Step 0 hides everything and animates the welcome screen. Step 7 builds the closing screen.
     * Any other value goes through goToStep, so setStep(4), for example, first refreshes the
     * permission labels and then runs SetStep2Action for 4.
     */
    internal fun setStep(step: Int) {
        // A deferred block, run only by the else branch, so steps 0 and 7 never reach
        // SetStep2Action.
        val goToStep = {
            when (step) {
                4 -> reloadStep4()
                5 -> reloadStep5()
                6 -> reloadStep6()
            }
            // Header, message and monster of this step, then the move to its content; the next
            // button (SetStepAction) checks this step before moving on.
            SetStep2Action(this, step, SetStepAction(this, step)).invoke()
        }

        when (step) {
            0 -> {
                findViewById<LinearLayout>(R.id.wizard_header_logo).gone()
                findViewById<LinearLayout>(R.id.wizard_header_message).gone()
                findViewById<LinearLayout>(R.id.wizard_header_enjoy_it).gone()
                findViewById<ScrollView>(R.id.wizard_content_welcome).gone()
                stepsViews.forEach { it.gone() }
                findViewById<ScrollView>(R.id.wizard_content_enjoy).gone()
                findViewById<FloatingActionButton>(R.id.wizard_content_next_button).gone()
                // The welcome button is the only way into step 1.
                findViewById<FloatingActionButton>(R.id.wizard_content_welcome_button)
                    .setOnClickListener { setStep(1) }
                animateWelcome()
            }
            7 -> {
                // Called as soon as step 7 opens, before the user taps the launcher button.
                setWizardShowed()
                findViewById<LinearLayout>(R.id.wizard_header_logo).gone()
                findViewById<LinearLayout>(R.id.wizard_header_message).gone()
                findViewById<LinearLayout>(R.id.wizard_header_enjoy_it).visible()
                findViewById<TextView>(R.id.wizard_header_enjoy_it_message).text =
                    Akme.fromHtmlCompat(getString(R.string.wizard_enjoy_message, name))
                findViewById<FrameLayout>(R.id.wizard_header).background = null
                // Each entry to the closing screen restarts the tips at the first one.
                fatherInfoStep = 0
                reloadFatherInfo()
                findViewById<LinearLayout>(R.id.wizard_content_father_info_content)
                    .setOnClickListener {
                        // Wraps around: 0 goes to 1, 1 goes to 2, and 2 goes back to 0, because 2
                        // + 1 < 3 is false.
                        fatherInfoStep = if (fatherInfoStep + 1 < 3) fatherInfoStep + 1 else 0
                        reloadFatherInfo()
                    }
                // Fades out the step 6 view, the last in stepsViews, and then fades in the closing
                // screen.
                animateViews(
                    stepsViews.lastOrNull(),
                    findViewById(R.id.wizard_content_enjoy)
                )
                findViewById<FloatingActionButton>(R.id.wizard_content_next_button).gone()
                // Since onBackPressed does nothing, this button is the activity's own way out: it
                // sets the inline wizard state, calls addAllReloadsUi and finishes.
                findViewById<FloatingActionButton>(R.id.wizard_content_goto_launcher_button)
                    .setOnClickListener {
                        setWizardInlineShowed(WizardInlineState.NoShowedWizardInlineState)
                        addAllReloadsUi()
                        finish()
                    }
            }
            else -> goToStep()
        }
    }

    // Back navigation is disabled while the wizard is shown
    override fun onBackPressed() {}

    /**
     * Resource names are built from the index, so drawables wizard_open_launcher_0 to _2 and
     * strings wizard_father_info_step_0 to _2 must exist. The counter shows index plus one, so
     * index 2 is displayed as 3.
     */
    private fun reloadFatherInfo() {
        findViewById<ImageView>(R.id.wizard_content_father_info_image)
            .background = resources.getDrawableByName("wizard_open_launcher_$fatherInfoStep")
        findViewById<TextView>(R.id.wizard_content_father_info_message).text =
            resources.getStringByName("wizard_father_info_step_$fatherInfoStep")
        findViewById<TextView>(R.id.wizard_content_father_info_next).text =
            getString(R.string.wizard_father_info_step_number, fatherInfoStep + 1)
    }

    /**
     * Both backgrounds are cleared first, so at most one frame is highlighted. Boy and Girl enable
     * both frames, tint both icons black and highlight the chosen frame. DoesNotMatter disables
     * both frames, tints both icons light grey and highlights neither. Analytics is logged on
     * every call, including the Boy default set by reloadStep1.
     */
    private fun selectSex(kidSex: KidSex) {
        firebaseAnalytics.sexChanged(kidSex)
        findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content)
            .background = null
        findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content)
            .background = null
        when (kidSex) {
            KidSex.Boy -> {
                findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content).isEnabled = true
                findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content).isEnabled = true
                findViewById<ImageView>(R.id.wizard_content_step_1_girl)
                    .tintColor(Color.BLACK)
                findViewById<ImageView>(R.id.wizard_content_step_1_boy)
                    .tintColor(Color.BLACK)
                findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content)
                    .setBackgroundResource(R.drawable.bg_select_icon)
            }
            KidSex.Girl -> {
                findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content).isEnabled = true
                findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content).isEnabled = true
                findViewById<ImageView>(R.id.wizard_content_step_1_girl)
                    .tintColor(Color.BLACK)
                findViewById<ImageView>(R.id.wizard_content_step_1_boy)
                    .tintColor(Color.BLACK)
                findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content)
                    .setBackgroundResource(R.drawable.bg_select_icon)
            }
            KidSex.DoesNotMatter -> {
                findViewById<FrameLayout>(R.id.wizard_content_step_1_girl_content).isEnabled = false
                findViewById<FrameLayout>(R.id.wizard_content_step_1_boy_content).isEnabled = false
                findViewById<ImageView>(R.id.wizard_content_step_1_girl)
                    .tintColor(Color.LTGRAY)
                findViewById<ImageView>(R.id.wizard_content_step_1_boy)
                    .tintColor(Color.LTGRAY)
            }
        }
    }

    /**
     * Builds a new adapter on each emission, with the apps sorted by name. Adding or removing an
     * app logs it and sends a save or delete command straight to the repository.
     */
    private fun loadApps(apps: List<Application>, selectedApps: List<Application>) {
        findViewById<RecyclerView>(R.id.wizard_content_step_2)
            .adapter = AppsAdapter(
            apps = apps.sortedBy { it.name },
            selected = selectedApps,
            onAppAddedClick = {
                firebaseAnalytics.appChanged(true, it)
                repositoryModel.send(Commands.SaveAppCommand(it)).unsafeRunAsyncWithLog()
            },
            onAppDeletedClick = {
                firebaseAnalytics.appChanged(false, it)
                repositoryModel.send(Commands.DeleteAppCommand(it)).unsafeRunAsyncWithLog()
            }
        )
    }

    /**
     * With days set individually, both labels show the same string. Otherwise only the first play
     * limit is used, and an empty list leaves both labels unchanged.
     */
    fun loadLimit(kid: Kid) {
        if (kid.setDaysIndividually) {
            findViewById<TextView>(R.id.wizard_content_step_3_play_time)
                .setText(R.string.days_individually)
            findViewById<TextView>(R.id.wizard_content_step_3_bed_time)
                .setText(R.string.days_individually)
        } else {
            kid.playLimits.firstOrNull()?.apply {
                findViewById<TextView>(R.id.wizard_content_step_3_play_time).text =
                    playTimeItems.getTitle(playTimeLimit)
                findViewById<TextView>(R.id.wizard_content_step_3_bed_time).text =
                    resources.getBedTimeTitle(bedTimeAlarm)
            }
        }
    }

    /**
     * The container is filled only while it has no children, so the repeated emissions from each
     * reloadStep6 do not add duplicates. An empty list adds a message view, after which childCount
     * is 1 and later emissions add nothing.
     */
    private fun loadPhotosFromDevice(files: List<File>) {
        if (findViewById<LinearLayout>(R.id.wizard_content_step_6_photos_content).childCount == 0) {
            if (files.isEmpty()) {
                findViewById<LinearLayout>(R.id.wizard_content_step_6_photos_content)
                    .addView(
                        TextView(this).apply {
                            text = getString(R.string.wizard_no_camera_photos)
                        }
                    )
            } else {
                val photoSize = resources.toPx(52F)
                val margin = resources.toPx(8F)
                // One LayoutParams instance (52 by 52 with an 8 end margin) is used for every
                // thumbnail and is also handed to each PhotoClickListener.
                val params = LinearLayout.LayoutParams(photoSize, photoSize)
                    .apply { marginEnd = margin }
                files.forEach { file ->
                    val photoView = WizardSelectedItemrView(this, null).apply {
                        setImage(file.absolutePath)
                        // Tapping a thumbnail saves the photo to the album.
                        setOnClickListener(PhotoClickListener(this, Uri.fromFile(file), this@WizardActivity, params))
                    }
                    findViewById<LinearLayout>(R.id.wizard_content_step_6_photos_content)
                        .addView(photoView, params)
                }
            }
        }
    }

    /**
     * size is both the plural quantity and the format argument, so a size of 1 selects the
     * singular form and prints 1.
     */
    private fun loadPhotos(size: Int) {
        findViewById<TextView>(R.id.wizard_content_step_6_photos_counter).text =
            resources.getQuantityString(R.plurals.wizard_add_photos_counters, size, size)
    }

    private fun loadVideos(size: Int) {
        findViewById<TextView>(R.id.wizard_content_step_6_videos_counter).text =
            resources.getQuantityString(R.plurals.wizard_add_videos_counters, size, size)
    }

    /**
     * Logo and welcome content rise from 100 to 0 on the Y axis and fade in over 800 ms, side by
     * side. Each is made visible only when its animation starts, because step 0 has just hidden
     * them.
     */
    private fun animateWelcome() {
        val logoAnimation =
            findViewById<LinearLayout>(R.id.wizard_header_logo)?.let { logo ->
                logo.animateObjectsPlayTogether(
                    listOf(
                        AnimationInfo.TranslationY(800L, 100F, 0F),
                        AnimationInfo.FadeIn(800L)
                    ),
                    animatorListener = Akme.animationStart { logo.visible() }
                )
            }
        val welcomeAnimation =
            findViewById<ScrollView>(R.id.wizard_content_welcome)?.let { welcome ->
                welcome.animateObjectsPlayTogether(
                    listOf(
                        AnimationInfo.TranslationY(800L, 100F, 0F),
                        AnimationInfo.FadeIn(800L)
                    ),
                    animatorListener = Akme.animationStart { welcome.visible() }
                )
            }
        AnimatorSet().apply { playTogether(logoAnimation, welcomeAnimation) }.start()
    }

    /**
     * The old view slides from 0 to -100 and fades out in 200 ms, then is hidden. After that the
     * new view is made visible and slides in from 100 to 0 while fading in. Because the two play
     * in sequence, a full switch takes 400 ms, and a null view is skipped through listOfNotNull.
     */
    internal fun animateViews(old: View?, current: View?) {
        val oldAnimation =
            old?.let {
                it.animateObjectsPlayTogether(
                    listOf(
                        AnimationInfo.TranslationX(200L, 0F, -100F),
                        AnimationInfo.FadeOut(200L)
                    ),
                    animatorListener = Akme.animationEnd { old.gone() }
                )
            }
        val currentAnimation =
            current?.let {
                current.animateObjectsPlayTogether(
                    listOf(
                        AnimationInfo.TranslationX(200L, 100F, 0F),
                        AnimationInfo.FadeIn(200L)
                    ),
                    animatorListener = Akme.animationStart { current.visible() }
                )
            }
        AnimatorSet().apply { playSequentially(listOfNotNull(oldAnimation, currentAnimation)) }.start()
    }

    /**
     * This property initializer runs while the activity is being constructed, so it is already set
     * when prepareViews registers it in onCreate.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        // Sheet state changes are ignored; the PIN title and keyboard follow only the slide
        // offset.
        override fun onStateChanged(bottomSheet: View, newState: Int) {}
        // At offset 1, when fully expanded, only the keyboard shows. At 0 or below, only the title
        // shows. In between the two cross-fade: at 0.3 the keyboard has alpha 0.3 and the title
        // 0.7.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            when {
                slideOffset >= 1 -> findViewById<PinView>(R.id.wizard_pin_keyboard).apply {
                    visible()
                    alpha = 1F
                    this@WizardActivity.findViewById<LinearLayout>(R.id.wizard_pin_title).invisible()
                }
                slideOffset <= 0 -> {
                    findViewById<LinearLayout>(R.id.wizard_pin_title).apply { visible(); alpha = 1F }
                    findViewById<PinView>(R.id.wizard_pin_keyboard).apply {
                        invisible()
                        alpha = 0F
                    }
                }
                else -> {
                    findViewById<LinearLayout>(R.id.wizard_pin_title).visible()
                    findViewById<PinView>(R.id.wizard_pin_keyboard).apply {
                        visible()
                        this@WizardActivity.findViewById<LinearLayout>(R.id.wizard_pin_title).let { it.alpha = 1 - slideOffset }
                        alpha = slideOffset
                    }
                }
            }
        }
    }
}
