/*
 * Runs a foreground service that, once a second while the screen is on, finds the most recently
 * used app and, when it is not in the allowed set (or the play state is PlayOver or BedTime and it
 * is not the launcher), sends the user home and kills that app's background processes. The
 * settings flags, play state and allowed set sit in volatile fields that a dynamically registered
 * broadcast receiver, the actor's loadData callback and the timer thread all read or replace.
 * Warning broadcasts add a full-screen overlay message that takes three taps to dismiss.
 * onStartCommand registers the receiver, asks the actor to load apps and schedules the timer, and
 * onDestroy undoes the timer and receiver.
 */
package com.bramerex.androidservices

import akme.Akme
import akme.AkmeException
import akme.AnimationInfo
import akme.alpha
import akme.animateObjectsPlayTogether
import akme.animationEnd
import akme.getCameraPackageName
import akme.getExternalVideoApp
import akme.isCollapsingTopMenu
import akme.isGooglePlayAllowed
import akme.isKillingApps
import akme.isMyAppLauncherDefault
import akme.isScreenOn
import akme.logD
import akme.logException
import akme.orIO
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualTo26
import akme.upperOrEqualToLollipop

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import arrow.core.Try
import arrow.effects.IO

import com.bramerex.R
import com.bramerex.actors.appchecker.AppCheckerActor
import com.bramerex.broadcasts.StatusServiceReceiver
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.PlayState
import com.bramerex.models.RestingTime
import com.bramerex.models.TodayDailyState
import com.bramerex.services.EventsService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.LauncherMessageView
import com.bramerex.ui.commons.widgets.TypeMessage

import java.lang.reflect.InvocationTargetException
import java.util.Timer
import java.util.TimerTask

/**
 * Implements AppCheckerListenerService so that AppCheckerActor, which is built with this instance,
 * can hand the loaded app list and today's state back through loadData.
 */
class AppCheckerService : Service(), AppCheckerListenerService {

    private val launcherKidPackageName: String = "com.bramerex"
    private val androidPackageName: String = "android"
    private val androidPackageInstaller: String = "com.google.android.packageinstaller"
    private val googlePlayService: String = "com.google.android.gms"
    private val androidDocumentsIPackageName: String = "com.android.documentsui"
    private val googlePlayPackageName: String = "com.android.vending"
    private val googlePlayGamesPackageName: String = "com.google.android.play.games"
    private val androidSystemUIPackageName: String = "com.android.systemui"
    private val androidSettingsPackageName: String = "com.android.settings"

    /**
     * timer holds the scheduled task and scheduleTimer the Timer that runs it; stopTimer cancels
     * and clears both.
     */
    private var timer: TimerTask? = null
    private var scheduleTimer: Timer? = null
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Last package the timer acted on; the timer only reacts when the foreground package differs
     * from it, so an app is handled once per switch rather than every second. It is set to the
     * launcher after an overlay is dismissed, and to null 30 s after an ignored kill.
     */
    @Volatile
    private var lastAppLaunched: String? = null
    /**
     * Guards showMonster so a second warning is not added while one overlay is being shown.
     */
    private var showingMonster: Boolean = false

    /**
     * These flags are read on the Timer thread and written from the receiver and onStartCommand,
     * so they are volatile; the initial values are overwritten on every start.
     */
    @Volatile
    private var isKillApps: Boolean = true
    @Volatile
    private var isCollapsingTopMenu: Boolean = true
    @Volatile
    private var isGooglePlayAllowed: Boolean = false
    /**
     * One-shot skip: set by ignoreNextAppAction and consumed by the next killApp call.
     */
    @Volatile
    private var isIgnoredNextApp: Boolean = false

    /**
     * Counts taps on the current overlay; it is reset to 0 before each warning is shown.
     */
    private var timesTryingCloseMessage: Int = 0

    // Apps that are always allowed
    private val defaultApps = setOf(launcherKidPackageName, androidPackageName, androidDocumentsIPackageName,
        androidPackageInstaller, googlePlayService, googlePlayGamesPackageName)

    // Apps allowed to be opened
    @Volatile
    private var appsAvailable = defaultApps

    /**
     * Built as a field with this service as its listener; onStartCommand sends it LoadAppsCommand
     * and the answer arrives through loadData.
     */
    private val appCheckerActor = AppCheckerActor(
        this,
        EventsService(), RepositoryService()
    )

    /**
     * Stays null until loadData or a playState broadcast sets it; while null only the allowed-set
     * rule decides kills.
     */
    @Volatile
    private var currentPlayState: PlayState? = null

    /**
     * Lazy because system services are not usable until the Service's context is attached, which
     * happens after field initializers run.
     */
    private val windowManager: WindowManager by lazy {
        getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * The action strings form the broadcast protocol handled by broadcastReceiver; the key strings
     * name the extras those broadcasts carry.
     */
    companion object {
        const val tag = "LAUNCHERKIDS_SERVICE"

        const val warning10MinutesAction = "com.bramerex.warning_10_minutes"
        const val warningAppKilledAction = "com.bramerex.warning_app_killed"
        const val warningTimeFinished = "com.bramerex.warning_time_finished"
        const val warningRestingTime = "com.bramerex.warning_resting_time"
        const val killingAppsAction = "com.bramerex.killing_apps"
        const val collapseTopMenuAction = "com.bramerex.collapse_top_menu"
        const val googlePlayAllowedAction = "com.bramerex.google_play_allowed"
        const val ignoreNextAppAction = "com.bramerex.ignore_next_app"
        const val removeIgnoreNextAppAction = "com.bramerex.remove_ignore_next_app"
        const val killServiceAction = "com.bramerex.kill_service"
        const val appCheckerDestroyed = "com.bramerex.app_checker_destroyed"
        const val loadAppsAction = "com.bramerex.load_apps"
        const val loadVideoAppAction = "com.bramerex.video_app"

        const val playState = "com.bramerex.play_state"
        /**
         * A ping broadcast is answered with a pong broadcast, so other components can tell whether
         * this service is running.
         */
        const val checkServiceAlivePingAction = "com.bramerex.service_alive_ping"
        const val checkServiceAlivePongAction = "com.bramerex.service_alive_pong"

        const val playStateKey = "playStateKey"
        const val messageWarningKey = "messageWarningKey"
        const val colorWarningKey = "colorWarningKey"
        const val colorIdWarningKey = "colorIdWarningKey"
        const val restingTimeWarningKey = "restingTimeWarningKey"
        const val nameAppKillingAppsKey = "nameAppKillingAppsKey"
        const val killingAppsChangedKey = "killingAppsChangedKey"
        const val collapseTopMenuChangedKey = "collapseTopMenuChangedKey"
        const val googlePlayAllowedChangedKey = "googlePlayAllowedChangedKey"
        const val appsKey = "appsKey"

        /**
         * The same id is used to create the channel on API 26+ and to build the notification.
         */
        const val notificationChannelId = "notificationChannelId"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Re-read on every start so that a restart, including a sticky one, picks up the stored
        // settings.
        isKillApps = isKillingApps()
        isCollapsingTopMenu = isCollapsingTopMenu()
        isGooglePlayAllowed = isGooglePlayAllowed()

        ("App Checker launched - kill apps: $isKillApps - collapse: $isCollapsingTopMenu - google play: " +
            "$isGooglePlayAllowed").logD(tag)

        // Notification channels exist only from API 26; older versions ignore the channel id in
        // the builder.
        if (Akme.upperOrEqualTo26()) {
            val notificationChannel = NotificationChannel(notificationChannelId,
                    getString(R.string.notification_service_running_message),
                    NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    notificationChannel)
        }

        // Both PendingIntents use request code 0 but differ by action, so the system keeps them as
        // two separate intents.
        val detailsPendingIntent = PendingIntent.getBroadcast(this, 0,
                Intent(this, StatusServiceReceiver::class.java).apply {
                    action = "com.bramerex.details_action"
                },
                PendingIntent.FLAG_IMMUTABLE)

        val quitPendingIntent = PendingIntent.getBroadcast(this, 0,
                Intent(this, StatusServiceReceiver::class.java).apply {
                    action = "com.bramerex.quit_kids_launcher_action"
                },
                PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification_boy)
                .setContentTitle(getString(R.string.notification_service_running_title))
                .setContentText(getString(R.string.notification_service_running_message))
                .setAutoCancel(true)
                .addAction(R.drawable.ic_notification_info, getString(R.string.show_details),
                        detailsPendingIntent)
                .addAction(R.drawable.ic_notification_close, getString(R.string.log_out),
                        quitPendingIntent)
                .build()

        // The id comes from the last four digits of the clock plus one, so it is 1 to 10000 (never
        // 0, which startForeground refuses). A clock ending in 2345 gives id 2346.
        startForeground((System.currentTimeMillis() % 10000).toInt() + 1, notification)

        // On a second start the earlier receiver and timer task are dropped first, so the work is
        // not doubled.
        Try { unregisterReceiver(broadcastReceiver) }
        IntentFilter().apply {
            addAction(killingAppsAction)
            addAction(collapseTopMenuAction)
            addAction(googlePlayAllowedAction)
            addAction(ignoreNextAppAction)
            addAction(removeIgnoreNextAppAction)
            addAction(warning10MinutesAction)
            addAction(warningAppKilledAction)
            addAction(warningTimeFinished)
            addAction(warningRestingTime)
            addAction(playState)
            addAction(checkServiceAlivePingAction)
            addAction(killServiceAction)
            addAction(loadAppsAction)
            addAction(loadVideoAppAction)
        }.also {
            // Only this app (and the system) may send these: other apps' broadcasts are not received.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, it, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(broadcastReceiver, it, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }

        // Runs asynchronously; until loadData arrives, the timer checks against the current set,
        // which is just defaultApps on the first start.
        appCheckerActor.send(Commands.LoadAppsCommand()).unsafeRunAsyncWithLog()

        // Cancels any earlier task and Timer so a repeated start does not leave two timers
        // ticking.
        stopTimer()
        val timer = Timer("AppCheckerSchedule", false)
        val task = object : TimerTask() {
            override fun run() {
                // When the screen is off, nothing is checked; instead the task cancels itself and
                // stops the service.
                if (isScreenOn) {
                    if (isKillApps) {
                        // The last app opened method is not accurate, so some
                        // mistakes can be made closing wrong apps
                        val appPackageOpened = Try { lastAppOpened() }.fold({ null }, { it })
                        // Example: if the launcher was last and com.example.game is now in front,
                        // the two differ, so the game is killed if it is not allowed and is then
                        // stored, and later ticks skip it until another app comes to the front.
                        if (appPackageOpened != null &&
                                !lastAppLaunched.equals(appPackageOpened)) {
                            "$appPackageOpened was opened".logD(tag)

                            // In PlayOver or BedTime state any opened app but the launcher is closed,
                            // otherwise only the apps that are not allowed
                            if ((currentPlayState == PlayState.PlayOver ||
                                            currentPlayState == PlayState.BedTime) && appPackageOpened != launcherKidPackageName ||
                                    appsAvailable.contains(appPackageOpened).not()) {
                                killApp(appPackageOpened)
                            }

                            // Stored even when the app was allowed, so an allowed app is not
                            // checked again on each tick.
                            lastAppLaunched = appPackageOpened
                        }
                        // Runs on every tick while killing is on, not only when the app changes,
                        // and never when killing is off.
                        if (isCollapsingTopMenu) {
                            collapse()
                        }
                    }
                } else {
                    "Screen off... killing service and stop timer".logD(tag)
                    // cancel() only stops this task; stopSelf leads to onDestroy, which also
                    // cancels the Timer.
                    cancel()
                    stopAppCheckerService()
                }
            }
        }
        // No initial delay, then repeated with 1000 ms between runs (Timer.schedule with a period
        // is fixed-delay).
        timer.schedule(task, 0L, 1000)
        this.timer = task
        this.scheduleTimer = timer
        // After the process is killed, the system restarts the service and calls onStartCommand
        // again, possibly with a null intent; the intent is never read here.
        return START_STICKY
    }

    /**
     * Runs on the main thread; its writes to the volatile fields are seen by the timer thread on
     * its next tick.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts with no action are ignored.
            intent?.action?.let { action ->
                when (action) {
                    checkServiceAlivePingAction -> {
                        sendBroadcast(Intent(checkServiceAlivePongAction))
                    }
                    killingAppsAction -> {
                        // The hasExtra check keeps the current value when the extra is absent, so
                        // the false default is never applied in that case.
                        if (intent.hasExtra(killingAppsChangedKey)) {
                            isKillApps = intent.getBooleanExtra(killingAppsChangedKey,
                                    false)
                        }
                        "App Checker updated - kill apps: $isKillApps".logD(tag)
                    }
                    collapseTopMenuAction -> {
                        if (intent.hasExtra(collapseTopMenuChangedKey)) {
                            isCollapsingTopMenu = intent.getBooleanExtra(collapseTopMenuChangedKey,
                                    false)
                        }
                        "App Checker updated - collapse: $isCollapsingTopMenu".logD(tag)
                    }
                    googlePlayAllowedAction -> {
                        if (intent.hasExtra(googlePlayAllowedChangedKey)) {
                            isGooglePlayAllowed = intent.getBooleanExtra(
                                googlePlayAllowedChangedKey,
                                false)
                            // Only the Play Store package is added or removed; a later
                            // reloadAppsAvailable rebuilds the set and adds it again according to
                            // this flag.
                            appsAvailable = if (isGooglePlayAllowed) {
                                appsAvailable + googlePlayPackageName
                            } else {
                                appsAvailable - googlePlayPackageName
                            }
                        }
                        "App Checker updated - google play allowed: $isGooglePlayAllowed".logD(tag)
                    }
                    ignoreNextAppAction -> {
                        isIgnoredNextApp = true
                    }
                    removeIgnoreNextAppAction -> {
                        isIgnoredNextApp = false
                    }
                    warningTimeFinished -> {
                        // All three extras must be present even though only the message and
                        // colorId values are read.
                        if (intent.hasExtra(messageWarningKey) &&
                            intent.hasExtra(colorWarningKey) &&
                            intent.hasExtra(colorIdWarningKey)) {

                            timesTryingCloseMessage = 0

                            // Kill the app in the foreground before showing the warning
                            Try {
                                lastAppOpened()?.let { appPackageOpened ->
                                    killBackgroundProcess(appPackageOpened)
                                }
                            }

                            showMonster(intent.getStringExtra(messageWarningKey),
                                intent.getIntExtra(colorIdWarningKey, 0),
                                TypeMessage.AppNotAllowedTypeMessage) {
                                // Runs after the overlay is removed, so the user lands on the home
                                // screen.
                                goToHome()
                            }
                        }
                    }
                    warning10MinutesAction -> {
                        if (intent.hasExtra(messageWarningKey) &&
                            intent.hasExtra(colorWarningKey) &&
                            intent.hasExtra(colorIdWarningKey)) {

                            timesTryingCloseMessage = 0
                            // No onClick is passed, so dismissing this warning only removes the
                            // overlay.
                            showMonster(intent.getStringExtra(messageWarningKey),
                                intent.getIntExtra(colorIdWarningKey, 0),
                                TypeMessage.Warning10MinutesTypeMessage)
                        }
                    }
                    warningAppKilledAction -> {
                        if (intent.hasExtra(messageWarningKey) &&
                            intent.hasExtra(colorWarningKey) &&
                            intent.hasExtra(colorIdWarningKey)) {

                            timesTryingCloseMessage = 0
                            showMonster(intent.getStringExtra(messageWarningKey),
                                intent.getIntExtra(colorIdWarningKey, 0),
                                TypeMessage.AppNotAllowedTypeMessage)  {
                                goToHome()
                            }
                        }
                    }
                    warningRestingTime -> {
                        if (intent.hasExtra(messageWarningKey) &&
                            intent.hasExtra(colorWarningKey) &&
                            intent.hasExtra(colorIdWarningKey)) {

                            // The resting-time extra is optional; its parsed RestingTime chooses
                            // the overlay's message type.
                            val restingTime = if (intent.hasExtra(restingTimeWarningKey)) {
                                intent.getStringExtra(restingTimeWarningKey)
                            } else {
                                ""
                            }.let {
                                RestingTime.apply(it)
                            }

                            timesTryingCloseMessage = 0
                            showMonster(intent.getStringExtra(messageWarningKey),
                                intent.getIntExtra(colorIdWarningKey, 0),
                                restingTime.toTypeMessage()) {
                                goToHome()
                            }
                        }
                    }
                    playState -> {
                        if (intent.hasExtra(playStateKey)) {
                            // The string extra is parsed with PlayState.apply and replaces the
                            // current state.
                            PlayState.apply(intent.getStringExtra(playStateKey)).let { newPlayState ->
                                currentPlayState = newPlayState
                            }
                        }
                    }
                    killServiceAction -> {
                        stopAppCheckerService()
                    }
                    loadAppsAction -> {
                        if (intent.hasExtra(appsKey)) {
                            // Rebuilds the whole allowed set from defaultApps, so apps missing
                            // from this list are no longer allowed.
                            reloadAppsAvailable(intent.getStringArrayExtra(appsKey).toList())
                        }
                    }
                    loadVideoAppAction -> {
                        // Allow the external video app
                        getExternalVideoApp()?.let {
                            // Only adds the video app; it is not removed again until the next full
                            // reload.
                            appsAvailable += it
                        }
                    }
                }
                Unit
            }
        }
    }

    private fun stopAppCheckerService() {
        stopSelf()
    }

    /**
     * Example: with apps ["com.example.paint"] and Play allowed, the set becomes the six default
     * packages, the paint app, the external video app and camera package if each is found, and the
     * Play Store package.
     */
    private fun reloadAppsAvailable(apps: List<String>) {
        appsAvailable = defaultApps + apps

        // Add external video apps
        getExternalVideoApp()?.let {
            appsAvailable += it
        }

        getCameraPackageName()?.let {
            appsAvailable += it
        }

        // Load play store only if it is allowed
        if (isGooglePlayAllowed) {
            appsAvailable += googlePlayPackageName
        }
    }

    /**
     * Timer.cancel ends the Timer's thread after any task that is already running finishes.
     */
    private fun stopTimer() {
        timer?.let {
            it.cancel()
            timer = null
            "Timer canceled".logD(tag)
        }
        scheduleTimer?.cancel()
        scheduleTimer = null
    }

    /**
     * Shows the message as a full-screen system overlay; onClick runs after the third tap removes
     * it, or right away if the overlay cannot be added.
     */
    private fun showMonster(message: String, color: Int, typeMessage: TypeMessage,
                            onClick: () -> Unit = {}) {

        if (showingMonster) {
            "Monster is showing".logD(tag)
            return
        }

        showingMonster = true

        val params = WindowManager.LayoutParams()

        // From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        if (Akme.upperOrEqualTo26()) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            //noinspection deprecation
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        // The window takes no key focus, but because it fills the screen every touch lands on the
        // view.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.format = PixelFormat.TRANSLUCENT
        params.gravity = Gravity.CENTER

        val view = LauncherMessageView(this, null)
        view.setMonsterAndTypeMessage(color, typeMessage)
        view.setText(message)
        view.setBackgroundColor(Color.BLACK.alpha(160))
        view.setOnClickListener {
            // Example: the first tap scales the view from 1.0 to 1.1, the second from 1.1 to 1.2,
            // and the third shrinks it from 1.2 to 0 and removes it.
            if (timesTryingCloseMessage < 2) {
                showingMonster = false

                val previousScale = timesTryingCloseMessage * 0.1f + 1f
                timesTryingCloseMessage++
                val nextScale = timesTryingCloseMessage * 0.1f + 1f

                view.animateObjectsPlayTogether(listOf(
                        AnimationInfo.ScaleX(200, previousScale, nextScale),
                        AnimationInfo.ScaleY(200, previousScale, nextScale)
                )).start()
            } else {
                val previousScale = timesTryingCloseMessage * 0.1f + 1f
                timesTryingCloseMessage = 0

                view.animateObjectsPlayTogether(listOf(
                        AnimationInfo.ScaleX(200, previousScale, 0f),
                        AnimationInfo.ScaleY(200, previousScale, 0f)),
                   animatorListener = Akme.animationEnd {
                        // Wrapped in Try so a view that is already detached does not stop onClick
                        // from running.
                        Try { windowManager.removeViewImmediate(view) }

                        onClick()

                        // Marks the launcher as current so the timer treats the next app that
                        // comes to the front as new.
                        lastAppLaunched = launcherKidPackageName
                    }
                ).start()
            }
        }
        // Starts invisible so the FadeIn animation brings it in from alpha 0.
        view.alpha = 0f
        // Posted to the main looper so adding the view also works when showMonster is called from
        // another thread.
        execMainThread {
            try {
                windowManager.addView(view, params)

                view.animateObjectsPlayTogether(listOf(
                        AnimationInfo.TranslationY(500, -1000f, 0f),
                        AnimationInfo.FadeIn(500)
                )).start()
            } catch (e: Throwable) {
                // On failure, for example without overlay permission, the flag is cleared and
                // onClick still runs, so the user is still sent home.
                Akme.logException(e)
                showingMonster = false
                onClick()
            }
        }
    }

    /**
     * On Lollipop and later it asks for daily usage buckets over the last 1,000,000 ms (about 16.7
     * minutes) and picks the package with the greatest lastTimeUsed; on older versions it takes
     * the first running process name.
     */
    private fun lastAppOpened(): String? {
        var lastApp: String? = null
        // Using UsageStatsManager or ActivityManager depends Android version
        // The getRunningTask has been deprecated on Android L and higher
        if (Akme.upperOrEqualToLollipop()) {
            val usageStatsManager = this.getSystemService(
                Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val endTime = System.currentTimeMillis()
            val stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, endTime - 1000000, endTime)
            // Sort the stats by the last time used

            if (stats != null) {
                if (stats.size > 1) {
                    // Sorts ascending by lastTimeUsed in place, so the last element is the most
                    // recently used package.
                    stats.sortWith(compareBy { it.lastTimeUsed })
                }

                stats.last()?.let {
                    lastApp = it.packageName
                }
            }
        } else {
            val manager = getSystemService(
                Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = manager.runningAppProcesses
            appProcesses?.let { processes ->
                processes.first()?.let {
                    lastApp = it.processName
                }
            }
        }
        return lastApp
    }

    /**
     * Acts only while this app is the default launcher, because goToHome opens whichever launcher
     * is the default.
     */
    private fun killApp(packageName: String) {
        if (isMyAppLauncherDefault()) {
            if (isIgnoredNextApp) {
                "Ignored for kill $packageName".logD(tag)

                // The skip is consumed by this one call; the next disallowed app is killed as
                // usual.
                isIgnoredNextApp = false

                // Forget the last launched app after a while
                val resetTimer = Timer("ResetIgnoreApp", false)
                resetTimer.schedule(object : TimerTask() {
                    override fun run() {
                        lastAppLaunched = null
                        resetTimer.cancel()
                    }
                }, 30000)
            } else {
                "Killing $packageName (apps: ${appsAvailable.count()})".logD(tag)

                // Any exception from the broadcast, startActivity or the kill is logged on the
                // main thread instead of being thrown on the timer thread.
                Try {
                    // Inform that the app was killed
                    sendBroadcast(Intent("com.bramerex.app_killed").apply {
                        putExtra(nameAppKillingAppsKey, packageName)
                    })

                    // Go to BrameRex
                    goToHome()

                    // Google Play is not killed in background
                    if (packageName != googlePlayPackageName) {
                        // Close app only in background and don't force close any application
                        killBackgroundProcess(packageName)
                    }
                }.fold({ exception ->
                    execMainThread {
                        Akme.logException(exception)
                    }
                }, {})
            }
        } else {
            "No killing $packageName - KidLauncher isn't default launcher".logD(tag)
        }
    }

    /**
     * ACTION_MAIN with CATEGORY_HOME opens the default launcher; FLAG_ACTIVITY_NEW_TASK is
     * required when starting an activity from a Service context.
     */
    private fun goToHome() {
        // Go to BrameRex
        startActivity(Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    /**
     * killBackgroundProcesses affects only processes that are not in the foreground, which is why
     * killApp sends the user home first.
     */
    private fun killBackgroundProcess(packageName: String) {
        // Close app only in background and don't force close any application
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(packageName)
    }

    /**
     * Builds a new main-looper Handler on each call and posts exec to run later on the UI thread.
     */
    private fun execMainThread(exec: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            exec()
        }
    }
    /**
     * Collapse method for expanded view of the phone.
     */
    private fun collapse() {
        // Uses reflection on StatusBarManager's collapsePanels, which is not in the public SDK; a
        // missing method or a failed invocation is printed and the tick goes on.
        val statusbarService = Class.forName("android.app.StatusBarManager")
        try {
            val collapse = statusbarService.getMethod("collapsePanels")
            try {
                collapse.isAccessible = true
                collapse.invoke(getSystemService("statusbar"))
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
            } catch (ex: IllegalAccessException) {
                ex.printStackTrace()
            } catch (ex: InvocationTargetException) {
                ex.printStackTrace()
            }
            handler?.postDelayed(runnable, 300)
        } catch (ex: NoSuchMethodException) {
            ex.printStackTrace()
        }
    }

    /**
     * The service is start-only; returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Stops the timer first so no tick runs after teardown, unregisters the receiver inside Try in
     * case it was never registered, then announces the destruction by broadcast.
     */
    override fun onDestroy() {
        "AppCheckerService onDestroy".logD(tag)

        stopTimer()

        Try { unregisterReceiver(broadcastReceiver) }

        sendBroadcast(Intent(appCheckerDestroyed))

        super.onDestroy()
    }

    /**
     * Called back by AppCheckerActor; it rebuilds the allowed set from the applications' package
     * names and adopts today's play state, running inside orIO with the given exception.
     */
    override fun loadData(apps: List<Application>, today: TodayDailyState): IO<Unit> = orIO(
        AkmeException.AndroidServiceException("Error coping package names")
    ) {
        reloadAppsAvailable(apps.map { it.packageName })

        currentPlayState = today.playState
    }
}
