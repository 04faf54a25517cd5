/*
 * Plays the videos passed in the launching intent in a full-screen ExoPlayer, one after another,
 * starting at a chosen index. onCreate reads the extras and wires the view, toolbar and listeners.
 * onStart or onResume builds the media sources and prepares the player. onPause or onStop releases
 * it and saves the window index and position, so the next prepare resumes there. The player sits
 * behind a replaceable lazy holder that is rebuilt after each release. Track changes record a
 * watch event, errors show a message or hand the current video to an external app, and a menu
 * action deletes the current video and closes the screen.
 */
package com.bramerex.ui.video

import akme.addReloadUi
import akme.getExternalVideoApp
import akme.getPremCode
import akme.gone
import akme.initializeAds
import akme.isShowAdsAlways
import akme.logD
import akme.logE
import akme.longSnackbar
import akme.openVideoExternally
import akme.playVideo
import akme.showBrameRexDialog
import akme.toast
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.android.billingclient.api.Purchase
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.actors.video.VideoModel
import com.bramerex.actors.video.VideoModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.models.ReloadUi
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video
import com.bramerex.services.AlbumService
import com.bramerex.services.BillingService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.dialogs.PINDialog
import com.bramerex.ui.preferences.dialogs.VideosAppsDialogFragment

import kotlinx.android.synthetic.main.video.*

class KidsVideoActivity :
        AppCompatActivity(),
        Player.EventListener,
        KidsVideoListener {
  // Intent extra keys read in onCreate. keyVideos is required, keyInitialPosition falls back to 0
  // and keyColor leaves color at 0 when absent.
  companion object {
    const val keyColor = "keyColor"
    const val keyInitialPosition = "keyInitialPosition"
    const val keyVideos = "keyVideos"
  }

  private var color = 0

  // The listener reads purchaseModel only when a purchase update arrives, after construction, so
  // the lazy model is created then or in onResume, whichever comes first.
  private val billingService: BillingService = object : BillingService(object : BillingService.BillingListener {
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
      purchaseModel.updatePurchase()
    }
  }) {
    // Gives BillingService this activity as its host.
    override val activity: Activity
      get() = this@KidsVideoActivity
  }

  private val purchaseModel: PurchaseModel by lazy {
    ViewModelProviders.of(this, PurchaseModelFactory(billingService))
        .get(PurchaseModel::class.java)
  }

  private val repositoryModel: RepositoryStatelessModel = RepositoryStatelessModel(RepositoryService())

  val videoModel: VideoModel by lazy {
    ViewModelProviders.of(this, VideoModelFactory(AlbumService(), RepositoryService()))
        .get(VideoModel::class.java)
  }

  // Window index in the playlist to start from; releasePlayer overwrites it with the index being
  // played.
  private var initialPosition: Int = 0
  // Null means start the window at its default position; releasePlayer sets it so the next prepare
  // resumes mid-video.
  private var playbackPositionMs: Long? = null

  private val firebaseAnalytics: FirebaseAnalytics by lazy {
    FirebaseAnalytics.getInstance(this)
  }

  private val videoTrackSelectionFactory: AdaptiveTrackSelection.Factory by lazy {
    AdaptiveTrackSelection.Factory()
  }
  private val trackSelector: DefaultTrackSelector by lazy {
    DefaultTrackSelector(videoTrackSelectionFactory)
  }

  // Replaced in releasePlayer: a released player cannot be prepared again.
  private var playerHolder: Lazy<SimpleExoPlayer> = lazy {
    SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
  }
  // Each read goes through the current holder, so after releasePlayer swaps it the next access
  // builds a fresh player.
  val player: SimpleExoPlayer get() = playerHolder.value
  var list: List<Video> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.video)

    // Touching the lazy property creates the analytics instance now, not at the first track
    // change.
    firebaseAnalytics // Init
    initializeAds()
    billingService.startConnection(this)

    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )

    val extras = intent.extras
    if (extras != null && extras.containsKey(keyColor)) {
      color = extras.getInt(keyColor)
    }
    if (extras != null && extras.containsKey(keyVideos)) {
      // getParcelableArrayList can return null, which becomes an empty list.
      list = extras.getParcelableArrayList(keyVideos) ?: emptyList()
      initialPosition = if (extras.containsKey(keyInitialPosition)) extras.getInt(keyInitialPosition) else 0
    } else {
      // This is a break on the code
      // this case shouldn't happen on normal execution
      toast(R.string.loaded_video_error)
      finish()
    }

    // This button is shown only by onPlayerError when no external app is found; it requires a
    // validated PIN before opening VideosAppsDialogFragment.
    video_action.setOnClickListener {
      PINDialog().apply {
        onPinValidated = {
          VideosAppsDialogFragment.newInstance(true)
              .show(supportFragmentManager, null)
        }
      }
          .show(supportFragmentManager, "pin_dialog")
    }

    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    toolbar.title = ""

    player_view!!.requestFocus()
    player_view!!.player = player
    player.playWhenReady = true
    // The toolbar shows and hides together with the playback controls.
    player_view!!.setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
      override fun onVisibilityChange(visibility: Int) {
        toolbar.visible(visibility == View.VISIBLE)
      }
    })
    player.addListener(this)
    // Loads kidState, whose color the delete dialog reads.
    videoModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.video_launcher_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return when (item?.itemId) {
      R.id.action_delete -> {
        // Falls back to 0 while kidState has no value yet.
        val color = videoModel.kidState.getValue()?.color ?: 0
        showBrameRexDialog(
            getString(R.string.remove_video_from_album_title),
            getString(R.string.remove_video_from_album_message),
            color
        ) {
          // Window indexes match list indexes because initializePlayer builds one source per entry
          // in order; an index outside the list shows the error snackbar.
          list.getOrNull(player.currentWindowIndex)?.let {
            // The first fold branch handles failure with a snackbar; the second asks for the
            // videos screen to reload and closes this one.
            videoModel.send(Commands.DeleteVideoCommand(it)).unsafeRunAsync { result ->
              result.fold({
                player_view.longSnackbar(R.string.remove_video_from_album_error)
              }, {
                addReloadUi(ReloadUi.VideosReloadUi)
                finish()
              })
            }
          } ?: run { player_view.longSnackbar(R.string.remove_video_from_album_error) }
        }
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return super.onSupportNavigateUp()
  }

  private fun initializePlayer() {
    val userAgent = Util.getUserAgent(this, getString(R.string.app_name))
    // Null is passed as the bandwidth meter to both data source factories.
    val defaultBandwidthMeter = null

    val httpDataSourceFactory =
        DefaultHttpDataSourceFactory(
            userAgent,
            defaultBandwidthMeter,
            DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
            true /* allowCrossProtocolRedirects */
        )
    val dataSourceFactory =
        DefaultDataSourceFactory(
            this,
            defaultBandwidthMeter,
            httpDataSourceFactory
        )

    // Each entry's path is parsed as a Uri and becomes one progressive source; with three videos
    // the player gets windows 0, 1 and 2.
    val mediaSources: List<MediaSource> = list.map {
      ProgressiveMediaSource.Factory(dataSourceFactory)
          .createMediaSource(MediaItem.fromUri(Uri.parse(it.path)))
    }

    // A single source is used as is; otherwise the sources are joined so the player moves through
    // them in list order.
    val mediaSource = if (mediaSources.size == 1) {
      mediaSources[0]
    } else {
      ConcatenatingMediaSource(*mediaSources.toTypedArray())
    }

    player.prepare(mediaSource)
    // Starts at window initialPosition, from its default start or from the position kept when the
    // player was last released; for example 2 starts the third video of list.
    playbackPositionMs?.let { player.seekTo(initialPosition, it) } ?: player.seekToDefaultPosition(initialPosition)
  }

  // Keeps the index and position before release so initializePlayer can resume there.
  private fun releasePlayer() {
    if (player_view != null) {
      initialPosition = player.currentWindowIndex
      playbackPositionMs = player.currentPosition
      player.release()
      // The new holder uses its own DefaultTrackSelector, and on first access it redoes the setup
      // onCreate did for the first player: attach to the view, autoplay and register this
      // listener.
      playerHolder = lazy { SimpleExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(videoTrackSelectionFactory)).build()
          .also { player_view!!.player = it; it.playWhenReady = true; it.addListener(this) } }
    }
  }

  // Called through KidsVideoListener; shows a toast and closes the screen.
  override fun externalVideoAppUpdated() {
    toast(R.string.video_external_app_updated)
    finish()
  }

  override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

  override fun onLoadingChanged(isLoading: Boolean) {}

  // Runs on every track change, which includes each move to the next video, so the watch event is
  // saved once per change.
  override fun onTracksChanged(
      trackGroups: TrackGroupArray,
      trackSelections: TrackSelectionArray
  ) {
    "Watching new video (${player.currentWindowIndex})".logD()
    // Hides any error message left from onPlayerError.
    video_message_content.gone()
    firebaseAnalytics.playVideo(StorageVideo.LocalStorageVideo)
    repositoryModel.send(Commands.SaveEventCommand(EventAction.WatchVideoAction, "")).unsafeRunAsyncWithLog()
    isPremiumForAdsOnKidsZone()
  }

  override fun onRepeatModeChanged(repeatMode: Int) {}

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

  override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

  override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

  override fun onPlayerError(error: ExoPlaybackException) {
    "onPlayerError".logE(error)
    // With an external app available, the message is shown without the PIN button and the current
    // video is opened there; without one, the PIN button is shown instead.
    getExternalVideoApp()?.let { videoApp ->
      video_message_content.visible()
      video_message.setText(R.string.video_no_format_message)
      video_action.gone()
      list.getOrNull(player.currentWindowIndex)?.let {
        openVideoExternally(it.path, videoApp)
      } ?: "Position not found".logD()
    } ?: run {
      video_message_content.visible()
      video_message.setText(R.string.video_no_format_and_no_external_app_message)
      video_action.visible()
    }
  }

  override fun onPositionDiscontinuity(reason: Int) {}

  override fun onSeekProcessed() {}

  // From API 24 the activity can be visible while paused in multi-window, so the player is tied to
  // onStart and onStop there; older versions use onResume and onPause.
  override fun onStart() {
    super.onStart()
    if (Util.SDK_INT > 23) initializePlayer()
  }

  override fun onResume() {
    super.onResume()
    // Rechecks purchases each time the screen returns to the foreground.
    purchaseModel.updatePurchase()
    // On API 24 and up this also prepares the player when player_view is null.
    if (Util.SDK_INT <= 23 || player_view == null) initializePlayer()
  }

  override fun onPause() {
    super.onPause()
    if (Util.SDK_INT <= 23) releasePlayer()
  }

  override fun onStop() {
    super.onStop()
    if (Util.SDK_INT > 23) releasePlayer()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  // Returns false when ads are always shown; otherwise asks purchaseModel whether the premium code
  // returned by getPremCode() counts as bought.
  private fun isPremiumForAdsOnKidsZone(): Boolean {
    return if (isShowAdsAlways()) {
      false
    } else {
      purchaseModel.isPremium(getPremCode(), true)
    }
  }
}
