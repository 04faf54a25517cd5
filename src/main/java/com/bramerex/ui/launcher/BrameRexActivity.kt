/*
 * Runs a child's home-screen launcher with app, photo and video workspaces. A pull-up bottom sheet
 * reveals a PIN keypad and, after a valid PIN, a parental menu; when play time is over or paused,
 * a full-screen message replaces the content. Data flows one way: LiveData from LauncherModel and
 * PurchaseModel reaches the observers registered in onCreate, and user actions go out as commands
 * to launcherModel, repositoryModel and navigationStatelessModel, run asynchronously. onCreate
 * registers observers, the broadcast receiver, views and listeners before the first loads.
 * onResume reloads whatever the pending ReloadUi flags ask for and re-checks that
 * AppCheckerService is running.
 */
package com.bramerex.ui.launcher

import akme.Akme
import akme.addRatingOpened
import akme.checkDrawOverlayPermission
import akme.checkUsageStatsPermission
import akme.cleanReloadsUi
import akme.createTempImageFile
import akme.formatMinutes
import akme.getAndroidId
import akme.batteryPercentage
import akme.getCompatVectorDrawable
import akme.getHideRating
import akme.getIcon
import akme.getMonsterSay
import akme.getNavigationBarHeight
import akme.getPremCode
import akme.getRatingOpened
import akme.getReloadsUi
import akme.getRestingTime
import akme.getThemeColor
import akme.getWizardInlineShowed
import akme.getWizardShowed
import akme.gone
import akme.goToAndroidSettings
import akme.goToGooglePlay
import akme.initializeAds
import akme.invisible
import akme.isKillingApps
import akme.isMyAppLauncherDefault
import akme.isNewVersionCodeWithMessage
import akme.isPause
import akme.isRemotePremium
import akme.isShowAdsAlways
import akme.loadAppsBroadcast
import akme.logD
import akme.logException
import akme.longToast
import akme.openDefaultLauncher
import akme.openSettings
import akme.openWizardInline
import akme.pin
import akme.removeCloudMessagingToken
import akme.reloadKillingApps
import akme.sendIgnoreKillingAppsBroadcast
import akme.sendKillingAppsBroadcast
import akme.setCloudMessagingToken
import akme.setDefaultLauncher
import akme.setRemotePremium
import akme.setVersionCode
import akme.setWizardInlineShowed
import akme.showBrameRexDialog
import akme.snackbar
import akme.swapKillingApps
import akme.toPx
import akme.toast
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.updatePlayStateBroadcast
import akme.upperOrEqualTo26
import akme.visible
import akme.behavior
import akme.WizardInlineState

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.bramerex.R
import com.bramerex.actors.launcher.LauncherModel
import com.bramerex.actors.launcher.LauncherModelFactory
import com.bramerex.actors.navigation.NavigationStatelessModel
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.androidservices.AppCheckerService
import com.bramerex.jobs.AlarmLimitTime
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.models.Kid
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.PlayState
import com.bramerex.models.PurchaseState
import com.bramerex.models.ReloadUi
import com.bramerex.models.TodayDailyState
import com.bramerex.models.TodayUsedUpTimeState
import com.bramerex.models.Video
import com.bramerex.services.AlbumService
import com.bramerex.services.ApiService
import com.bramerex.services.BillingService
import com.bramerex.services.ContextService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.dialogs.NewVersionDialog
import com.bramerex.ui.commons.widgets.LauncherIconView
import com.bramerex.ui.commons.widgets.LauncherWorkspace
import com.bramerex.ui.commons.widgets.TypeMessage
import com.bramerex.ui.launcher.adapters.AppsAdapter
import com.bramerex.ui.launcher.adapters.PhotoAlbumAdapter
import com.bramerex.ui.launcher.adapters.VideosAdapter
import com.bramerex.ui.launcher.dialog.DefaultLauncherDialog
import com.bramerex.ui.launcher.dialog.RatingDialog
import com.bramerex.ui.launcher.dialog.WizardInlineDialog

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.launcher.*

class BrameRexActivity : AppCompatActivity(), ContextService, FirebaseInstanceService {
    // ContextService and FirebaseInstanceService members both resolve to this activity, so every
    // object built with `this` works against the live activity instance.
    override val activity: Activity get() = this
    override fun getContext(): Context = this

    // Computed on first use; it is the key under "relations" in the database and is sent with
    // every Firebase command.
    internal val androidId: String by lazy { getAndroidId() }
    // True from a valid PIN entry in loadPinMenu until the sheet slides fully closed; while it is
    // true, onResume skips sendKillingAppsBroadcast.
    private var parentalControlActivated = false
    // Latches to true on the first call made with firstCall = true, which onResume passes; until
    // then, other callers of startAppCheckerServiceIfNecessary only log.
    private var firstCallServiceWasOnResume = false
    // Keeps reloadNotificationsKeys to one listener per activity instance, although
    // updatePurchases runs on every purchase-state emission.
    private var notificationKeysReloaded = false
    // Held so that onDestroy can detach the same listener from the same "relations/androidId"
    // path.
    private var notificationsKeysListener: ReloadNotificationsKeysListener? = null
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    // One RepositoryService instance is shared by the launcher model factory, the navigation model
    // and the repository model.
    private val repositoryService = RepositoryService()
    // Every purchase update from billing makes purchaseModel re-read purchases; purchaseModel is
    // lazy, so it is only built when the callback first fires or when it is first used elsewhere.
    private val billingService = object : BillingService(object : BillingService.BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) = purchaseModel.updatePurchase()
    }) {
        override val activity: Activity get() = this@BrameRexActivity
    }
    // Obtained through ViewModelProviders, so one LauncherModel is kept for this activity across
    // recreation; the activity itself is passed in two of the factory's argument positions.
    internal val launcherModel: LauncherModel by lazy {
        ViewModelProviders.of(
            this,
            LauncherModelFactory(
                this,
                AlbumService(),
                EventsService(), repositoryService, FirebaseService(), this, ApiService()
            )
        ).get(LauncherModel::class.java)
    }
    // Built on the same billingService whose listener calls back into this model.
    internal val purchaseModel: PurchaseModel by lazy {
        ViewModelProviders.of(this, PurchaseModelFactory(billingService)).get(PurchaseModel::class.java)
    }
    internal val navigationStatelessModel = NavigationStatelessModel(this, repositoryService)
    internal val repositoryModel = RepositoryStatelessModel(repositoryService)

    // Created lazily, but onCreate touches it first so that it exists before any listener logs to
    // it.
    internal val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    // Registered in registerThings and unregistered in onDestroy; the two calls must stay paired.
    private val broadcastReceiver = BrameRexBroadcastReceiver(this)
    // True while a liveness ping is out and the 2-second timer is pending. It is internal, so code
    // elsewhere can clear it, and clearing it before the timer fires stops the service restart at
    // the check inside the timer.
    internal var checkingAppCheckerService = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launcher)

        // forces the lazy analytics instance to be created
        firebaseAnalytics
        // Ads are initialised before any view or model setup.
        initializeAds()
        // Observers are attached before the load commands below are sent, so the first emissions
        // reach loadKid, loadApps and the other handlers.
        observeModel()
        // Registration has to come before the first onResume, which sends broadcasts this receiver
        // handles.
        registerThings()
        // Sizes recyclers and the sheet peek height before the listeners in initSlideContent
        // depend on them.
        adjustViews()

        initLauncher()
        initLauncherIcons()
        initSlideContent()

        // The initial loads run only after the wizard has been completed; otherwise onResume opens
        // the wizard instead.
        if (getWizardShowed()) {
            // The default-launcher prompt waits until the inline wizard has been closed, so the
            // two dialogs are not shown together.
            if (getWizardInlineShowed() == WizardInlineState.ClosedWizardInlineState) {
                checkLauncher()
            }
            // Inside binding, each `!` runs one command and waits for it, so kid, apps, photos and
            // videos load in that order on one async chain.
            binding {
                !launcherModel.send(Commands.LoadKidCommand)
                !launcherModel.send(Commands.LoadAppsCommand())
                !launcherModel.send(Commands.LoadPhotosCommand())
                !launcherModel.send(Commands.LoadVideosCommand())
                // isRemotePremium reads the flag that updatePurchases stored on an earlier run,
                // because billing has not answered yet at this point.
                if (isRemotePremium()) {
                    // The command returns a string code; it is only stored as the messaging token
                    // when it is non-null.
                    val code = !launcherModel.sendGettingString(Commands.FirebaseUpdateNotificationCommand(androidId))
                    if (code != null) setCloudMessagingToken(code)
                }
            }.unsafeRunAsyncWithLog()
            // The flags are cleared right away, before the async loads finish, so the onResume
            // that follows does not load the same data again.
            cleanReloadsUi()
        }
    }

    // Three results are handled: a finished remote-pairing flow, a photo capture and a video
    // capture. Any other request code, or a non-OK remote or photo result, is ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BrameRexActivity.REMOTE_RESULT && resultCode == Activity.RESULT_OK) {
            // After pairing, the stored messaging token is dropped and the remote menu title is
            // recomputed from the current premium code.
            removeCloudMessagingToken()
            loadUser()
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // A null file means there is nothing to process; the lambda runs asynchronously and
            // reports any exception as a photo_error toast.
            val photoFile = createTempImageFile()
            if (photoFile != null) ImageResultLambda(photoFile, this)
                .unsafeRunAsyncWithException { toast(R.string.photo_error) }
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && data != null) {
            data.data?.let {
                contentResolver.openInputStream(it)?.let { stream ->
                    StreamResultLambda(stream, this)
                        .unsafeRunAsyncWithException { toast(R.string.photo_error) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume. isPremium is re-evaluated here because the premium code may have
        // changed while the activity was in the background.
        binding {
            val isPremium = purchaseModel.canUseRemote(getPremCode())
            !launcherModel.send(Commands.FirebaseUpdateAppsCommand(isPremium, androidId, getString(R.string.app_name)))
            !launcherModel.send(Commands.FirebaseUpdateBatteryCommand(isPremium, androidId, batteryPercentage))
        }.unsafeRunAsyncWithLog()

        // While the parental menu is unlocked, app killing stays suspended, so the broadcast is
        // only sent when no PIN session is active.
        if (!parentalControlActivated) sendKillingAppsBroadcast()

        // With the wizard done, the inline wizard and the service check run; otherwise the wizard
        // is opened and neither of them runs.
        if (getWizardShowed()) {
            checkWizardInline()
            // Passing true marks this as the resume-driven first call, which enables later checks
            // from other callers.
            startAppCheckerServiceIfNecessary(true)
        } else {
            navigationStatelessModel.send(Commands.OpenWizardCommand).unsafeRunAsyncWithLog()
        }

        // The default-launcher and usage-stats permission states may have changed in system
        // settings, so the button is refreshed on each resume.
        updateKillingAppButton()

        // Pending reload flags decide what is reloaded. For example, {AppsReloadUi,
        // TimeLimitReloadUi} sends LoadAppsCommand and then LoadTodayStateCommand(force = true).
        getReloadsUi().apply {
            if (isNotEmpty()) {
                // Both screen and theme changes are served by reloading the kid, since loadKid
                // applies both screens and colours.
                if (contains(ReloadUi.ScreensReloadUi) || contains(ReloadUi.ThemeReloadUi)) launcherModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
                if (contains(ReloadUi.AppsReloadUi)) launcherModel.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()
                if (contains(ReloadUi.PhotosReloadUi)) launcherModel.send(Commands.LoadPhotosCommand()).unsafeRunAsyncWithLog()
                if (contains(ReloadUi.VideosReloadUi)) launcherModel.send(Commands.LoadVideosCommand()).unsafeRunAsyncWithLog()
            }
            // Today's state is loaded on every resume, even with no flags set; force is true only
            // when TimeLimitReloadUi is pending.
            launcherModel.send(Commands.LoadTodayStateCommand(force = contains(ReloadUi.TimeLimitReloadUi))).unsafeRunAsyncWithLog()
            // Cleared after use, so each flag triggers at most one reload.
            cleanReloadsUi()
        }

        purchaseModel.updatePurchase()

        repositoryModel.send(Commands.SaveEventCommand(EventAction.ResumeLauncherAction, "")).unsafeRunAsyncWithLog()
    }

    // Back collapses an expanded sheet first. Otherwise it is only passed on when this app is not
    // the default launcher, so as the home app it does nothing.
    override fun onBackPressed() {
        val bottomBehavior: BottomSheetBehavior<View>? = findViewById<NestedScrollView>(R.id.launcher_bottom_content).behavior()
        if (bottomBehavior != null && bottomBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else if (!isMyAppLauncherDefault()) {
            super.onBackPressed()
        }
    }

    // The destroy event is queued first. The receiver, the checker service and the database
    // listener are then released before the super call.
    override fun onDestroy() {
        repositoryModel.send(Commands.SaveEventCommand(EventAction.DestroyLauncherAction, "")).unsafeRunAsyncWithLog()
        unregisterReceiver(broadcastReceiver)
        stopService(Intent(this, AppCheckerService::class.java))
        // The listener exists only if updatePurchases ever found remote access enabled.
        notificationsKeysListener?.let { database.child("relations").child(androidId).removeEventListener(it) }
        super.onDestroy()
    }

    // Null lists are turned into empty lists, so the empty-state messages appear. A null kid, null
    // day state or null promoted-app flag is ignored.
    private fun observeModel() {
        purchaseModel.purchaseState.observe(this, Observer {
            it?.run { updatePurchases(this) }
        })
        launcherModel.kidState.observe(this, Observer { it?.run { loadKid(this) } })
        launcherModel.applicationsState.observe(this, Observer { loadApps(it ?: emptyList()) })
        launcherModel.photosState.observe(this, Observer { loadPhotos(it ?: emptyList()) })
        launcherModel.videosState.observe(this, Observer { loadVideos(it ?: emptyList()) })
        launcherModel.todayDailyState.observe(this, Observer { it?.run { loadTodayState(this) } })
        launcherModel.lastUsedUpMinutesTodayState.observe(this, Observer { it?.run { loadUsedUpMinutesToday(this) } })
        launcherModel.isInstalledSomePromotedApp.observe(this, Observer {
            it?.run {
                updateAppGroups(this)
            }
        })
    }

    // Listens to "relations/androidId" continuously until onDestroy removes the listener;
    // updatePurchases calls this once per activity.
    private fun reloadNotificationsKeys() {
        notificationsKeysListener = ReloadNotificationsKeysListener(this).also {
            database.child("relations").child(androidId).addValueEventListener(it)
        }
    }

    private fun registerThings() {
        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!resources.getBoolean(R.bool.is_tablet)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Starting the billing connection here lets purchaseModel.updatePurchase in onResume query
        // a connected client.
        billingService.startConnection(this)
        // Every action the receiver handles is listed here. The companion constants and the two
        // literal strings are the only app-specific ones, plus the screen on and off events.
        IntentFilter().also {
            it.addAction(accessDetailsAction)
            it.addAction(closeServiceAction)
            it.addAction(reloadTimeAction)
            it.addAction(reloadKillingAppsAction)
            it.addAction(reloadTodayAction)
            it.addAction(appKilledAction)
            it.addAction("com.bramerex.app_checker_destroyed")
            // This is the reply to the ping that startAppCheckerServiceIfNecessary sends.
            it.addAction("com.bramerex.service_alive_pong")
            it.addAction(Intent.ACTION_SCREEN_OFF)
            it.addAction(Intent.ACTION_SCREEN_ON)
        }.also {
            // Only this app (and the system) may send these: other apps' broadcasts are not received.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, it, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(broadcastReceiver, it, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    // Works as a liveness probe: it sends a ping, waits 2 seconds and starts the service if
    // checkingAppCheckerService is still true. For example, a ping at t=0 whose flag is cleared at
    // t=0.5 s means the timer at t=2 s does nothing.
    internal fun startAppCheckerServiceIfNecessary(firstCall: Boolean = false) {
        // The first onResume call unlocks the check; calls made before it, with firstCall false,
        // fall through to the log branch.
        if (!firstCallServiceWasOnResume && firstCall) firstCallServiceWasOnResume = true

        // The checkingAppCheckerService flag stops a second ping while one is pending, so
        // overlapping calls produce one timer.
        if (firstCallServiceWasOnResume && !checkingAppCheckerService) {
            "Checking is AppCheckerService".logD()
            checkingAppCheckerService = true
            sendBroadcast(Intent("com.bramerex.service_alive_ping"))
            try {
                // The timer thread is not a daemon, and it is cancelled from its own task after a
                // single run, so each check uses one short-lived thread.
                val timer = Timer("SettingUp", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer thread, not the main thread, so
                        // startAppCheckerService is called from a background thread.
                        if (checkingAppCheckerService) {
                            "Checking is AppCheckerService is NOT alive... starting!!".logD()
                            startAppCheckerService()
                        }
                        // Reset in both outcomes, so the next call can probe again.
                        checkingAppCheckerService = false
                        timer.cancel()
                    }
                }, 2000 /*2 sec*/)
            } catch (e: Throwable) {
                // If scheduling throws, the flag is reset so later calls are not blocked.
                Akme.logException(e)
                checkingAppCheckerService = false
            }
        } else "AppCheckerService is checking. Take it easy! - First call: $firstCallServiceWasOnResume".logD()
    }

    // Passes the current isKillingApps value to the service as an extra. On API 26 and above the
    // platform requires startForegroundService for a background start, and the service must then
    // promote itself to the foreground soon after.
    private fun startAppCheckerService() {
        val intent = Intent(this, AppCheckerService::class.java)
        intent.putExtra("killingAppsChangedKey", isKillingApps())
        if (Akme.upperOrEqualTo26()) startForegroundService(intent)
        else startService(intent)
    }

    private fun adjustViews() {
        // Lets the layout draw behind the navigation and status bars; the paddings below push
        // content clear of them.
        findViewById<View>(android.R.id.content).systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val navigationBarHeight = resources.getNavigationBarHeight(windowManager)
        // For example, a 56 px sheet peek plus a 48 px navigation bar gives 104 px. That value is
        // used as the recycler margin, the sheet peek height and the message bottom padding.
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.sheet_peek) + navigationBarHeight
        val appsRows = resources.getInteger(R.integer.apps_rows)
        val size = resources.getDimensionPixelSize(R.dimen.app_content_size)

        // The apps grid has no empty-state message view, so null is passed where photos and videos
        // pass theirs.
        apps_recycler.adjustRecyclerAction(null, verticalMargin, appsRows, size)

        photos_recycler.adjustRecyclerAction(
            photos_message,
            verticalMargin,
            appsRows,
            size
        )

        videos_recycler.adjustRecyclerAction(
            videos_message,
            verticalMargin,
            appsRows,
            size
        )

        // The peek height equals the same margin, so the collapsed sheet lines up exactly with the
        // bottom of the grids.
        findViewById<NestedScrollView>(R.id.launcher_bottom_content).behavior()?.peekHeight = verticalMargin

        // The message view gets 24 dp on three sides and the sheet margin at the bottom, so its
        // text never sits under the sheet.
        resources.toPx(24f).run {
            findViewById<FrameLayout>(R.id.launcher_message_content).setPadding(this, this, this, verticalMargin)
        }

        // Hidden until loadTodayState decides whether time is over.
        launcher_message_content.gone()

        // The sheet content gets 8 dp padding, with the navigation-bar height added to the bottom.
        resources.toPx(8f).run {
            findViewById<ConstraintLayout>(R.id.launcher_bottom_constraint)
                .setPadding(this, this, this, navigationBarHeight + this)
        }
    }

    private fun initLauncher() {
        // The header monster opens the monster choice. The first commit called an undeclared
        // God.initialApp(context) here, a second after the tap; nothing in the code says what it did.
        launcher_header_monster_content.setOnClickListener(SelectMonsterClickListener(this))
    }

    // Apps starts selected. Photos and videos are hidden here until loadKid shows them according
    // to kid.showPhotos and kid.showVideos.
    private fun initLauncherIcons() {
        icon_apps.also { appItem ->
            appItem.setItemSelected(true, false)
            appItem.setOnClickListener { _ ->
                launcher_workspaces.goToWorkspace(LauncherWorkspace.Workspaces.Apps)
            }
        }
        icon_photos.also { photoItem ->
            photoItem.setItemSelected(false, false)
            photoItem.setOnClickListener { _ ->
                launcher_workspaces.goToWorkspace(LauncherWorkspace.Workspaces.Photos)
            }
        }
        icon_videos.also { videoItem ->
            videoItem.setItemSelected(false, false)
            videoItem.setOnClickListener { _ ->
                launcher_workspaces.goToWorkspace(LauncherWorkspace.Workspaces.Videos)
            }
        }
        icon_photos.gone()
        icon_videos.gone()

        // After any workspace change finishes, updateLauncherIcons moves the selection to the icon
        // of the workspace now shown.
        launcher_workspaces.workspaceAnimationEnd = this::updateLauncherIcons
    }

    // slideOffset runs from 0 (collapsed) to 1 (expanded) and goes below 0 when hidden. Exact ends
    // set the final state, and values in between cross-fade.
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            when {
                slideOffset >= 1 -> {
                    pin_layout.visible()
                    pin_layout.alpha = 1F
                    // This constant equals 1 - 1/1.3, the value the in-between formula reaches at
                    // offset 1, so the last frames do not jump.
                    launcher_workspaces.alpha = 0.23076922F
                    top_icons.invisible()

                    // The first full open while the inline wizard is still active marks it as
                    // showed and shows the PIN hint; later opens show the restricted-area text.
                    if (getWizardInlineShowed() == WizardInlineState.ClosedWizardInlineState) {
                        launcher_header.loadRestrictedAreaMessage()
                    } else {
                        setWizardInlineShowed(WizardInlineState.ShowedWizardInlineState)
                        launcher_header.loadPinAreaMessage()
                    }
                }
                slideOffset <= 0 -> {
                    // Closing the sheet ends the PIN session and re-sends the killing broadcast,
                    // which loadPinMenu had suspended.
                    parentalControlActivated = false
                    sendKillingAppsBroadcast()

                    // The inline wizard moves from showed to closed on this close, and only then
                    // is the default-launcher check run.
                    if (getWizardInlineShowed() == WizardInlineState.ShowedWizardInlineState) {
                        setWizardInlineShowed(WizardInlineState.ClosedWizardInlineState)
                        checkLauncher()
                    }

                    top_icons.visible()
                    top_icons.alpha = 1F
                    // The PIN UI is reset to keypad-visible and menu-hidden, so the next open asks
                    // for the PIN again.
                    pin_layout.invisible()
                    pin_menu.invisible()
                    pin_keyboard.visible()
                    launcher_workspaces.alpha = 1F

                    // The header goes back to the day's state message if one has loaded; with no
                    // state yet it is left as is.
                    launcherModel.todayDailyState.getValue()?.run {
                        launcher_header.loadStateMessage(this)
                    }
                }
                else -> {
                    top_icons.visible()
                    pin_layout.visible()
                    // For example, offset 0.65 gives top icons alpha 0.35, PIN layout 0.65 and
                    // workspaces 1 - 0.5 = 0.5.
                    top_icons.alpha = 1F - slideOffset
                    pin_layout.alpha = slideOffset
                    launcher_workspaces.alpha = 1F - (slideOffset / 1.3F)
                }
            }
        }

        // Nothing is needed here, because every visual state is derived from the offset in
        // onSlide.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
        }
    }

    private fun initSlideContent() {
        // Without a BottomSheetBehavior on the view the callback is not attached, and the pin
        // layout would never fade in.
        findViewById<NestedScrollView>(R.id.launcher_bottom_content).behavior()
            ?.setBottomSheetCallback(bottomSheetBehaviorCallback)

        pin_layout.invisible()
        pin_menu.invisible()

        pin_keyboard.apply {
            // The callback's boolean says whether the entered PIN is valid. A correct PIN unlocks
            // the menu through loadPinMenu; a wrong one shows a snackbar, and both are logged.
            setOnOkClick {
                firebaseAnalytics.pin(it)
                if (it) loadPinMenu()
                else launcher_content.snackbar(R.string.invalid_pin)
            }
            // Only a true result from a long press shows the reset snackbar.
            setOnOkLongClick {
                if (it) launcher_content.snackbar(R.string.pin_reset)
            }
        }

        menu_launcher_full_access.setOnClickSecureListener {
            // The flag is swapped first, so reloadKillingApps and the analytics call both see the
            // new value.
            swapKillingApps()
            reloadKillingApps()
            firebaseAnalytics.reloadKillingApps(isKillingApps())
        }

        menu_launcher_add_time.setOnClickSecureListener(AddTimeMenuAction(this))

        menu_launcher_google_play.setOnClickSecureListener {
            firebaseAnalytics.goToGooglePlay()
            navigationStatelessModel.send(Commands.OpenGooglePlayCommand).unsafeRunAsyncWithLog()
        }

        menu_launcher_settings_android.setOnClickSecureListener {
            firebaseAnalytics.goToAndroidSettings()
            navigationStatelessModel.send(Commands.OpenAndroidSettingsCommand).unsafeRunAsyncWithLog()
        }

        menu_launcher_settings.setOnClickSecureListener {
            firebaseAnalytics.openSettings()
            navigationStatelessModel.send(Commands.OpenKidsPreferencesCommand()).unsafeRunAsyncWithLog()
        }

        // Tells the user how to come back, then opens the system flow for picking a default
        // launcher.
        menu_launcher_quit.setOnClickSecureListener {
            longToast(R.string.return_kids_launcher)
            firebaseAnalytics.openDefaultLauncher(false)
            setDefaultLauncher()
        }

        menu_launcher_pause.setOnClickListener(PauseMenuClickListener(this))
        menu_launcher_groups.setOnClickListener(GroupsMenuClickListener(this))

        // The remote title is set once here; updatePurchases and onActivityResult refresh it
        // later.
        loadUser()
        menu_launcher_remote.setOnClickListener(RemoteMenuClickListener(this))
    }

    // The dialog shows whenever the inline wizard is not yet closed. The same "dialog" tag is used
    // by every dialog in this activity.
    private fun checkWizardInline() {
        if (getWizardInlineShowed() != WizardInlineState.ClosedWizardInlineState) {
            firebaseAnalytics.openWizardInline()
            WizardInlineDialog().show(supportFragmentManager, "dialog")
        }
    }

    // The prompt appears only while this app is not the default launcher, and each showing is
    // logged.
    private fun checkLauncher() {
        if (!isMyAppLauncherDefault()) {
            firebaseAnalytics.openDefaultLauncher(true)
            DefaultLauncherDialog().show(supportFragmentManager, "dialog")
        }
    }

    // Exactly one of the three icons ends up selected; other workspace values leave the icons
    // unchanged.
    private fun updateLauncherIcons(workspace: LauncherWorkspace.Workspaces) {
        if (workspace == LauncherWorkspace.Workspaces.Apps) {
            findViewById<LauncherIconView>(R.id.icon_apps).setItemSelected(true)
            findViewById<LauncherIconView>(R.id.icon_photos).setItemSelected(false)
            findViewById<LauncherIconView>(R.id.icon_videos).setItemSelected(false)
        } else if (workspace == LauncherWorkspace.Workspaces.Photos) {
            findViewById<LauncherIconView>(R.id.icon_apps).setItemSelected(false)
            findViewById<LauncherIconView>(R.id.icon_photos).setItemSelected(true)
            findViewById<LauncherIconView>(R.id.icon_videos).setItemSelected(false)
        } else if (workspace == LauncherWorkspace.Workspaces.Videos) {
            findViewById<LauncherIconView>(R.id.icon_apps).setItemSelected(false)
            findViewById<LauncherIconView>(R.id.icon_photos).setItemSelected(false)
            findViewById<LauncherIconView>(R.id.icon_videos).setItemSelected(true)
        }
    }

    // Refreshes the button, re-sends the killing broadcast and logs an event that matches the
    // state after any swap.
    internal fun reloadKillingApps() {
        updateKillingAppButton()
        sendKillingAppsBroadcast()
        repositoryModel.send(
            Commands.SaveEventCommand(
                if (isKillingApps()) EventAction.RestrictedAccessAction else EventAction.UnrestrictedAccessAction,
                ""
            )
        ).unsafeRunAsyncWithLog()
    }

    private fun loadPinMenu() {
        // A counter over 15 with rating not hidden shows RatingDialog. Otherwise a pending
        // new-version message shows once, because setVersionCode records it. Otherwise the counter
        // grows, for example from 10 to 11.
        val showRatingOrNewVersion: () -> Unit = {
            val hideRating = getHideRating()

            if (!hideRating && getRatingOpened() > 15) {
                RatingDialog().show(supportFragmentManager, "dialog")
            } else if (isNewVersionCodeWithMessage()) {
                NewVersionDialog().show(supportFragmentManager, "dialog")
                setVersionCode()
            } else if (!hideRating) addRatingOpened()
        }
        // Built before the flag changes below, and only invoked after parentalControlActivated is
        // true.
        val loadPinMenuAction = LoadPinMenuAction(this)

        // The access event is saved before the time state reloads, on one async chain.
        binding {
            !repositoryModel.send(Commands.SaveEventCommand(EventAction.ParentalControlAccessByPINAction, ""))
            !launcherModel.send(Commands.ReloadTimeStateCommand())
        }.unsafeRunAsyncWithLog()

        // The flag is set before the broadcast that suspends killing, so an onResume in between
        // will not re-enable killing.
        parentalControlActivated = true
        loadPinMenuAction()
        updateKillingAppButton()
        showRatingOrNewVersion()
        sendIgnoreKillingAppsBroadcast()
    }

    // Returns true only when it collapsed an expanded sheet; grid taps use this so the first tap
    // with the menu open only closes the menu. With no behavior it returns false.
    internal fun closeMenuIfNecessary(): Boolean =
        findViewById<NestedScrollView>(R.id.launcher_bottom_content).behavior()?.run {
            if (this.state == BottomSheetBehavior.STATE_EXPANDED) {
                this.state = BottomSheetBehavior.STATE_COLLAPSED
                true
            } else false
        } ?: false

    // The first matching case wins. A non-default launcher disables the button, a missing
    // usage-stats permission also disables it, and only then does isKillingApps choose between the
    // two labels.
    private fun updateKillingAppButton() {
        when {
            !isMyAppLauncherDefault() -> {
                menu_launcher_full_access.setEnableItem(false)
                menu_launcher_full_access.setIcon(R.drawable.ic_restrict_access_white_24dp)
                menu_launcher_full_access.setTitle(R.string.launcher_menu_item_restrict_access_title)
                menu_launcher_kill_apps_message.setText(R.string.launcher_menu_no_default_launcher_message)
                menu_launcher_kill_apps_message_icon.setBackgroundResource(R.drawable.bg_circle_play)
                menu_launcher_kill_apps_message_icon.setImageDrawable(
                    resources.getCompatVectorDrawable(
                        R.drawable.ic_play_white_24dp
                    )
                )
            }
            !checkUsageStatsPermission() -> {
                menu_launcher_full_access.setEnableItem(false)
                menu_launcher_full_access.setIcon(R.drawable.ic_restrict_access_white_24dp)
                menu_launcher_full_access.setTitle(R.string.launcher_menu_item_restrict_access_title)
                menu_launcher_kill_apps_message.setText(R.string.launcher_menu_no_usage_stats_message)
                menu_launcher_kill_apps_message_icon.setBackgroundResource(R.drawable.bg_circle_play)
                menu_launcher_kill_apps_message_icon.setImageDrawable(
                    resources.getCompatVectorDrawable(
                        R.drawable.ic_play_white_24dp
                    )
                )
            }
            else -> {
                menu_launcher_full_access.setEnableItem(true)
                // While killing is on, the item shows the full-access title with a stop icon;
                // while it is off, it shows the restrict title with a play icon.
                if (isKillingApps()) {
                    menu_launcher_full_access.setIcon(R.drawable.ic_full_access_white_24dp)
                    menu_launcher_full_access.setTitle(R.string.launcher_menu_item_full_access_title)
                    menu_launcher_kill_apps_message.setText(R.string.launcher_menu_restrict_access_message)
                    menu_launcher_kill_apps_message_icon.setBackgroundResource(R.drawable.bg_circle_stop)
                    menu_launcher_kill_apps_message_icon.setImageDrawable(
                        resources.getCompatVectorDrawable(
                            R.drawable.ic_stop_white_24dp
                        )
                    )
                } else {
                    menu_launcher_full_access.setIcon(R.drawable.ic_restrict_access_white_24dp)
                    menu_launcher_full_access.setTitle(R.string.launcher_menu_item_restrict_access_title)
                    menu_launcher_kill_apps_message.setText(R.string.launcher_menu_full_access_message)
                    menu_launcher_kill_apps_message_icon.setBackgroundResource(R.drawable.bg_circle_play)
                    menu_launcher_kill_apps_message_icon.setImageDrawable(
                        resources.getCompatVectorDrawable(
                            R.drawable.ic_play_white_24dp
                        )
                    )
                }
            }
        }
    }

    // Each emission rebuilds the adapter and one OpenAppAction for the new list, and sends its
    // package names through loadAppsBroadcast.
    private fun loadApps(apps: List<Application>) {
        val openApp = OpenAppAction(
            this,
            OpenAppLambda(
                this
            )
        )

        loadAppsBroadcast(apps.map { it.packageName })
        apps_recycler.setAdapter(
            AppsAdapter(apps) { app ->
                if (!closeMenuIfNecessary()) openApp(app)
            }
        )
    }

    // OpenPhotoAction is bound to this exact list, so the positions the adapter passes index into
    // the same photos.
    private fun loadPhotos(photos: List<PhotoAlbum>) {
        val openPhoto = OpenPhotoAction(
            this,
            photos
        )

        // An empty list shows the monster message. If no kid has loaded yet, parent messages are
        // null and onlyMyMessages falls back to false.
        if (photos.isEmpty()) {
            photos_recycler.gone()
            photos_message.visible()
            photos_message.setText(
                resources.getMonsterSay(
                    TypeMessage.NoPhotosTypeMessage,
                    launcherModel.kidState.getValue()?.parentMessages,
                    launcherModel.kidState.getValue()?.onlyMyMessages ?: false
                )
            )
        } else {
            photos_recycler.visible()
            photos_message.gone()
            photos_recycler.setAdapter(
                PhotoAlbumAdapter(photos) { _, position ->
                    if (!closeMenuIfNecessary()) openPhoto(position)
                }
            )
        }
    }

    // Mirrors loadPhotos: OpenVideoAction is bound to this list, and an empty list shows the
    // no-videos message.
    private fun loadVideos(videos: List<Video>) {
        val openVideo = OpenVideoAction(
            this,
            videos
        )

        if (videos.isEmpty()) {
            videos_recycler.gone()
            videos_message.visible()
            videos_message.setText(
                resources.getMonsterSay(
                    TypeMessage.NoVideosTypeMessage,
                    launcherModel.kidState.getValue()?.parentMessages,
                    launcherModel.kidState.getValue()?.onlyMyMessages ?: false
                )
            )
        } else {
            videos_recycler.visible()
            videos_message.gone()
            videos_recycler.setAdapter(
                VideosAdapter(
                    videos, { video, position ->
                        if (!closeMenuIfNecessary()) openVideo(video, position)
                    }
                )
            )
        }
    }

    // Each kid emission reports the kid together with the current killing, default-launcher,
    // usage-stats and overlay states, then applies the kid's colour and screens.
    internal fun loadKid(kid: Kid) {
        launcherModel.send(
            Commands.FirebaseUpdateKidCommand(
                purchaseModel.canUseRemote(getPremCode()),
                androidId,
                kid,
                isKillingApps(),
                isMyAppLauncherDefault(),
                checkUsageStatsPermission(),
                checkDrawOverlayPermission()
            )
        ).unsafeRunAsyncWithLog()
        val themeColor = resources.getThemeColor(kid)

        photos_message.setMonsterAndTypeMessage(kid.color, TypeMessage.NoPhotosTypeMessage)
        videos_message.setMonsterAndTypeMessage(kid.color, TypeMessage.NoVideosTypeMessage)
        launcher_message_complete.setMonster(kid.color)
        launcher_workspaces.updateScreens(kid.showPhotos, kid.showVideos)
        // The bottom icons follow the same showPhotos and showVideos flags as the workspaces, so a
        // hidden screen has no icon.
        icon_photos.visible(kid.showPhotos)
        icon_videos.visible(kid.showVideos)
        launcher_header.setKid(kid)
        launcher_bottom_content.setBackgroundColor(themeColor)

        // If the compat drawable comes back null, that icon is left unchanged.
        resources.getCompatVectorDrawable(kid.sex.getIcon())?.run { findViewById<LauncherIconView>(R.id.icon_apps).setIcon(this, themeColor) }
        resources.getCompatVectorDrawable(R.drawable.ic_photos_black_24dp)?.run { findViewById<LauncherIconView>(R.id.icon_photos).setIcon(this, themeColor) }
        resources.getCompatVectorDrawable(R.drawable.ic_videos_black_24dp)?.run { findViewById<LauncherIconView>(R.id.icon_videos).setIcon(this, themeColor) }
    }

    // A null or zero limit counts as no limit. With a limit, the add-time item is enabled; without
    // one, it is enabled only when noLimitToday is set.
    private fun loadUsedUpMinutesToday(todayUsedUpTimeState: TodayUsedUpTimeState) {
        if (todayUsedUpTimeState.playTimeLimit != null && todayUsedUpTimeState.playTimeLimit != 0) {
            menu_launcher_add_time.setEnableItem(true)

            // Clamped at zero. For example, a limit of 90 with 30 used shows 60 left, and with 100
            // used it shows 0 rather than -10.
            val rest = Math.max(todayUsedUpTimeState.playTimeLimit!! - todayUsedUpTimeState.usedUpMinutes, 0)
            menu_info_current_time.setValue(todayUsedUpTimeState.usedUpMinutes.formatMinutes())
            menu_info_total_time.setValue(todayUsedUpTimeState.playTimeLimit.formatMinutes())
            menu_info_rest_time.setValue(rest.formatMinutes())
        } else {
            menu_launcher_add_time.setEnableItem(todayUsedUpTimeState.noLimitToday)
            menu_info_current_time.setValue(todayUsedUpTimeState.usedUpMinutes.formatMinutes())
            menu_info_total_time.setValueEmpty()
            menu_info_rest_time.setValueEmpty()
        }
    }

    internal fun loadTodayState(today: TodayDailyState) {
        // Read once, so the Firebase report, the menu title and isOver all use the same pause
        // value.
        val isPause = isPause()
        launcherModel.send(
            Commands.FirebaseUpdateDailyCommand(
                purchaseModel.canUseRemote(getPremCode()),
                androidId,
                today,
                isPause
            )
        ).unsafeRunAsyncWithLog()

        resources.apply {
            // The alarm is set up from today's state before any UI change; AlarmLimitTime decides
            // whether it is needed.
            AlarmLimitTime.initAlarmIfNecessary(this@BrameRexActivity, today)
            // Other components receive the new play state on every day-state emission.
            updatePlayStateBroadcast(today.playState)

            if (isPause) {
                menu_launcher_pause.setTitle(R.string.launcher_menu_item_resume_title)
                menu_launcher_pause.setIcon(R.drawable.ic_play_white_24dp)
            } else {
                menu_launcher_pause.setTitle(R.string.launcher_menu_item_pause_title)
                menu_launcher_pause.setIcon(R.drawable.ic_pause_white_24dp)
            }
            if (today.noLimit) {
                menu_launcher_add_time.setTitle(R.string.no_limit_today)
                menu_launcher_add_time.setIcon(R.drawable.ic_no_limit_white_24dp)
            } else {
                menu_launcher_add_time.setTitle(R.string.launcher_menu_item_add_time_title)
                menu_launcher_add_time.setIcon(R.drawable.ic_add_time_white_24dp)
            }

            // Reuses the same rendering as the lastUsedUpMinutesToday observer, built from the day
            // state's own fields.
            loadUsedUpMinutesToday(TodayUsedUpTimeState(today.usedUpMinutes, today.playTimeLimit, today.noLimit))

            // A bed-time value of 0 means none is set, and the row is shown empty.
            if (today.bedTimeAlarm != 0) {
                menu_info_bed_time.setValue(today.bedTimeAlarm.formatMinutes())
            } else {
                menu_info_bed_time.setValueEmpty()
            }

            // A pause always counts as over. Otherwise only PlayOver and BedTime do. The when has
            // no else, so the compiler rejects it if PlayState gains a value that is not listed.
            val isOver = if (!isPause) {
                when (today.playState) {
                    PlayState.PlayOver, PlayState.BedTime -> true
                    PlayState.Starting, PlayState.Normal, PlayState.Finishing -> false
                }
            } else true
            "isOver: $isOver -- pause: $isPause -- playstate: ${today.playState.id}".logD()

            // Over: the grid is hidden and the monster message fills the screen. Not over: the
            // grid returns and the header shows the play state.
            if (isOver) {
                launcher_content.gone()
                launcher_message_content.visible()
                // A paused day takes its text from the TypeMessage; an over day takes it from the
                // play state itself. Either way, the message view gets the same TypeMessage.
                TypeMessage.getTypeMessage(today.playState, isPause, getRestingTime()).also {
                    launcher_message_complete.setText(
                            if (isPause) resources.getMonsterSay(
                                it,
                                launcherModel.kidState.getValue()?.parentMessages,
                                launcherModel.kidState.getValue()?.onlyMyMessages ?: false
                            )
                            else resources.getMonsterSay(
                                today.playState,
                                launcherModel.kidState.getValue()?.parentMessages,
                                launcherModel.kidState.getValue()?.onlyMyMessages ?: false
                            )
                    )
                    launcher_message_complete.setTypeMessage(it)
                }
            } else {
                launcher_content.visible()
                launcher_message_content.gone()
                // The kid may still be null here; it is passed as found.
                launcher_header.reloadPlayState(today, launcherModel.kidState.getValue())
            }
        }
    }

    // The only effect is the remote menu title, taken from canUseRemote for the stored premium
    // code.
    private fun loadUser() {
        val isPremium = purchaseModel.canUseRemote(getPremCode())
        menu_launcher_remote.setTitle(if (isPremium) R.string.launcher_menu_item_remote_connected_title else R.string.launcher_menu_item_remote_disconnected_title)
    }

    // Recomputes remote and premium access from the stored premium code on each purchase-state
    // emission, and stores the remote flag that onCreate later reads.
    private fun updatePurchases(purchaseState: PurchaseState) {
        val isRemote = purchaseModel.canUseRemote(getPremCode())
        val isPremium = purchaseModel.isPremium(getPremCode())
        // A promoted app counts as false until its LiveData has a value.
        val hasVideoPromotionApp = launcherModel.isInstalledSomePromotedApp.getValue() ?: false
        setRemotePremium(isRemote)
        // The notification-keys listener is attached the first time remote access is seen, and
        // never again in this activity.
        if (isRemote && !notificationKeysReloaded) {
            reloadNotificationsKeys()
            notificationKeysReloaded = true
        }

        "remote: $isRemote - premium: $isPremium".logD()
        menu_launcher_remote.setPremium(isRemote)
        // Groups are unlocked by premium or by an installed promoted app; updateAppGroups applies
        // the same rule when the promoted-app value changes.
        menu_launcher_groups.setPremium(isPremium || hasVideoPromotionApp)
        loadUser()
    }

    private fun updateAppGroups(hasVideoPromotionApp: Boolean) {
        val isPremium = purchaseModel.isPremium(getPremCode())
        menu_launcher_groups.setPremium(isPremium || hasVideoPromotionApp)
    }

    // Asks for the PIN in a dialog tinted with the kid's colour, or 0 with no kid, and opens app
    // details only through the dialog's callback.
    internal fun goToAndroidAppDetails() {
        showBrameRexDialog(
            getString(R.string.parental_control),
            getString(R.string.pin_required_message),
            launcherModel.kidState.getValue()?.color ?: 0, getString(R.string.pin)
        ) { GoToAndroidAppDetailsAction(this)() }
    }

    // Guarded by the same PIN dialog as goToAndroidAppDetails before CloseServiceAction runs.
    internal fun closeService() {
        showBrameRexDialog(
            getString(R.string.parental_control),
            getString(R.string.pin_required_message),
            launcherModel.kidState.getValue()?.color ?: 0,
            getString(R.string.pin)
        ) { CloseServiceAction(this)() }
    }

    // If ads are set to always show, this is false whatever the premium state is.
    private fun isPremiumForAdsOnKidsZone() = if (!isShowAdsAlways()) purchaseModel.isPremium(getPremCode()) else false

    companion object {
        /**
         * The request codes must stay distinct, because onActivityResult tells results apart only
         * by these values.
         */
        private const val REMOTE_RESULT = 15001
        private const val PURCHASE_RESULT = 15002
        /**
         * Internal, so other launcher classes can start the capture intents with codes that
         * onActivityResult recognises.
         */
        internal const val REQUEST_IMAGE_CAPTURE = 16000
        internal const val REQUEST_VIDEO_CAPTURE = 16001
        /**
         * Each action string here is added to the receiver's IntentFilter in registerThings; an
         * action that is not listed there is not delivered.
         */
        internal const val closeServiceAction = "com.bramerex.close_service"
        internal const val reloadKillingAppsAction = "com.bramerex.reload_killing_apps"
        internal const val reloadTodayAction = "com.bramerex.reload_today"
        internal const val reloadTimeAction = "com.bramerex.reload_time"
        internal const val accessDetailsAction = "com.bramerex.access_details"
        internal const val appKilledAction = "com.bramerex.app_killed"
    }
}
