/*
 * A drawing screen built around a DrawView. onCreate connects billing, sets up the toolbar and an
 * optional background template taken from the intent extras, registers observers and then asks
 * PaintModel to load the kid. registerThings sets the default brush, fills a horizontal tool strip
 * whose items open dialog fragments, and wires the save button. The dialogs report back through
 * the listener overrides, which push width, color, opacity and tool into the DrawView. Saving
 * captures the drawing, flattens it onto white, hands it to PaintModel and closes the screen on
 * success, while back and up navigation both pass through a quit dialog.
 */
package com.bramerex.ui.paint

import akme.Akme
import akme.checkStoredPermission
import akme.gone
import akme.initializeAds
import akme.isShowAdsAlways
import akme.getPremCode
import akme.isZoomEnabledOnPaintApp
import akme.addReloadUi
import akme.getThemeColor
import akme.toBitmap
import akme.openPaint
import akme.paintSaveImage
import akme.logE
import akme.longSnackbar
import akme.showBrameRexDialog
import akme.toPx
import akme.toast
import akme.upperOrEqualToLollipop
import akme.visible
import akme.unsafeRunAsyncWithLog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import arrow.core.Try

import com.android.billingclient.api.Purchase
import com.byox.drawview.enums.BackgroundScale
import com.byox.drawview.enums.BackgroundType
import com.byox.drawview.enums.DrawingCapture
import com.byox.drawview.enums.DrawingMode
import com.byox.drawview.enums.DrawingTool
import com.byox.drawview.views.DrawView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.PaintModel
import com.bramerex.actors.preferences.PaintModelFactory
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.ReloadUi
import com.bramerex.models.TemplatePaintType
import com.bramerex.services.AlbumService
import com.bramerex.services.BillingService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.paint.adapters.PaintToolsAdapter
import com.bramerex.ui.paint.dialogs.BrushDialogFragment
import com.bramerex.ui.paint.dialogs.BrushDialogListener
import com.bramerex.ui.paint.dialogs.ColorDialogFragment
import com.bramerex.ui.paint.dialogs.ColorDialogListener
import com.bramerex.ui.paint.dialogs.OpacityDialogFragment
import com.bramerex.ui.paint.dialogs.OpacityDialogListener
import com.bramerex.ui.paint.dialogs.ToolDialogFragment
import com.bramerex.ui.paint.dialogs.ToolDialogListener

import java.io.File
import java.util.Timer

import kotlin.concurrent.schedule

class PaintActivity : AppCompatActivity(), BrushDialogListener, ColorDialogListener, OpacityDialogListener,
    ToolDialogListener {

  /***** Variables *****/
  private val billingService: BillingService = object : BillingService(object : BillingService.BillingListener {
    // Any purchase change makes the purchase model refresh, and purchaseState then hides the ads
    // panel; the lazy purchaseModel is created on first use, after billingService already exists.
    override fun onPurchasesUpdated(purchases: List<Purchase>) = purchaseModel.updatePurchase()
  }) {
    // Billing flows are bound to this activity instance.
    override val activity: Activity get() = this@PaintActivity
  }

  /**
   * Built through a factory so the view model receives billingService, and created lazily because
   * ViewModelProviders needs the running activity.
   */
  private val purchaseModel by lazy {
    ViewModelProviders.of(this, PurchaseModelFactory(billingService))
      .get(PurchaseModel::class.java)
  }

  private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

  /**
   * PaintModel gets fresh album and repository services from its factory; it serves both kid
   * loading and photo saving.
   */
  private val paintModel by lazy {
    ViewModelProviders.of(this, PaintModelFactory(AlbumService(), RepositoryService()))
      .get(PaintModel::class.java)
  }

  /***** Companion *****/
  companion object {
    const val name = "paint"
    /**
     * Intent extra keys read in onCreate; a background template is applied only when both keys are
     * present.
     */
    const val backgroundDataKey = "backgroundDataKey"
    const val backgroundTypeKey = "backgroundTypeKey"

    /**
     * The intent carries no extras, so a screen started with it alone opens on a plain white
     * canvas.
     */
    fun getIntent(context: Context) = Intent(context, PaintActivity::class.java)
  }

  /***** OnCreate *****/
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    initializeAds()

    // Connection starts before updatePurchase is called at the end of onCreate.
    billingService.startConnection(this)

    // Sticky immersive mode hides the navigation bar while the user draws.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    setContentView(R.layout.paint_activity)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    firebaseAnalytics?.openPaint()

    toolbar.title = ""

    intent.extras?.let { extras ->
      if (!extras.containsKey(backgroundDataKey) || !extras.containsKey(backgroundTypeKey)) return@let

      // Background template is applied once the drawing view is ready
      Timer("BackgroundTimer", false).schedule(delay = 500L) {
        // The Timer fires on its own thread, so view access is posted back to the UI thread.
        runOnUiThread {
          // The stored int is mapped by TemplatePaintType.apply, and the when handles its two
          // cases.
          val type = TemplatePaintType.apply(extras.getInt(backgroundTypeKey))
          val data = extras.getString(backgroundDataKey)!!
          when (type) {
            // For a path template the data string is read as a file path; for a text template it
            // is turned into a bitmap by toBitmap.
            TemplatePaintType.PathTemplatePaintType -> findViewById<DrawView>(R.id.paint_view).setBackgroundImage(
                File(data), BackgroundType.FILE, BackgroundScale.CENTER_INSIDE)

            TemplatePaintType.TextTemplatePaintType -> findViewById<DrawView>(R.id.paint_view).setBackgroundImage(
                data.toBitmap(), BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE)
          }
        }
      }
    }

    // The white background is set right away; a template scheduled above lands on it about 500 ms
    // later.
    findViewById<DrawView>(R.id.paint_view).setBackgroundColor(Color.WHITE)
    findViewById<DrawView>(R.id.paint_view).setZoomEnabled(isZoomEnabledOnPaintApp())

    // Observers are registered before LoadKidCommand is sent, so the loaded kid reaches loadKid.
    observeModel()

    registerThings()

    purchaseModel.updatePurchase()

    // The kid result comes back through kidState, and loadKid applies its theme color.
    paintModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
  }

  /***** Options Menu *****/
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.paint_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?) =
    when (item?.itemId) {
      R.id.action_undo -> {
        // Undo and redo are guarded by canUndo and canRedo, and the item counts as handled either
        // way.
        if (findViewById<DrawView>(R.id.paint_view).canUndo()) {
          findViewById<DrawView>(R.id.paint_view).undo()
        }
        true
      }

      R.id.action_redo -> {
        if (findViewById<DrawView>(R.id.paint_view).canRedo()) {
          findViewById<DrawView>(R.id.paint_view).redo()
        }
        true
      }

      R.id.action_clear -> {
        val title = getString(R.string.clean_picture_title)
        val message = getString(R.string.clean_picture_message)
        // The dialog is tinted with the kid's color, or transparent before a kid is loaded;
        // clearing runs only inside the lambda handed to the dialog.
        showBrameRexDialog(title, message, paintModel.kidState.getValue()?.color ?: Color.TRANSPARENT) {
          findViewById<DrawView>(R.id.paint_view).restartDrawing()
        }
        true
      }

      else -> super.onOptionsItemSelected(item)
    }

  /***** Navigation Back Stack *****/
  override fun onSupportNavigateUp(): Boolean {
    // Up navigation reuses the quit confirmation in onBackPressed instead of leaving directly.
    onBackPressed()
    return super.onSupportNavigateUp()
  }

  /***** Brush Dialog Listener *****/
  override fun loadWidth(width: Int) {
    // Width is in pixels; the default of 20 dp comes through resources.toPx in registerThings.
    findViewById<DrawView>(R.id.paint_view).setDrawWidth(width)
  }

  /***** Color Dialog Listener *****/
  override fun loadColor(color: String) {
    // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException on
    // anything it can't parse.
    loadColor(Color.parseColor(color))
  }

  /**
   * One color drives the status bar, the save button and the brush, so the kid theme and user
   * picks both restyle the screen.
   */
  private fun loadColor(color: Int) {
    if (Akme.upperOrEqualToLollipop()) {
      window.run {
        // statusBarColor takes effect only when the window draws system bar backgrounds, and both
        // exist only from Lollipop on.
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = color
      }
    }

    findViewById<FloatingActionButton>(R.id.fab_save).backgroundTintList = ColorStateList.valueOf(color)
    findViewById<FloatingActionButton>(R.id.fab_save).setRippleColor(color)

    findViewById<DrawView>(R.id.paint_view).setDrawColor(color)
  }

  /***** Opacity Dialog Listener *****/
  override fun loadOpacity(alpha: Int) {
    findViewById<DrawView>(R.id.paint_view).setDrawAlpha(alpha)
  }

  /***** Tools Dialog Listener *****/
  override fun loadTool(tool: DrawingTool) {
    // Mode is reset to DRAW first, so picking any tool leaves the eraser mode set from the tool
    // strip.
    findViewById<DrawView>(R.id.paint_view).setDrawingMode(DrawingMode.DRAW)
    findViewById<DrawView>(R.id.paint_view).setDrawingTool(tool)

    when (tool) {
      // Only these six tools update the label; any other tool keeps the previous text.
      DrawingTool.PEN -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_pen)
      DrawingTool.LINE -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_line)
      DrawingTool.ARROW -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_arrow)
      DrawingTool.RECTANGLE -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_rectangle)
      DrawingTool.CIRCLE -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_circle)
      DrawingTool.ELLIPSE -> findViewById<TextView>(R.id.current_tool).setText(R.string.label_ellipse)
      else -> Unit
    }
  }

  /***** Model *****/
  private fun observeModel() {
    // Null emissions are skipped.
    paintModel.kidState.observe(this, Observer { it?.let { loadKid(it) } })
    // Any non-null purchase state hides the ads panel, whatever its value.
    purchaseModel.purchaseState.observe(this, Observer { it?.let { loadAds() } })
  }

  /***** ViewImplementation *****/
  private fun loadAds() {
    findViewById<LinearLayout>(R.id.paint_dialog_ads).gone()
  }

  private fun loadKid(kid: Kid) {
    // The kid is mapped to a theme color through the resources extension.
    val color = kid.run { resources.getThemeColor(this) }
    loadColor(color)
  }

  private fun registerThings() {

    // Shared failure path: stop the spinner and show a long snackbar.
    fun showError() {
      findViewById<FrameLayout>(R.id.progress_bar).gone()
      findViewById<ConstraintLayout>(R.id.rootView).longSnackbar(R.string.photo_editor_failed)
    }

    // Copy of the drawing over a white background
    fun whiteBackgroundBitmap(b: Bitmap): Bitmap {
      // The copy keeps the capture's size and config, is filled white and then has the drawing
      // drawn at the origin, so transparent pixels end up white.
      val whiteBitmap = Bitmap.createBitmap(b.width, b.height, b.config)
      val canvas = Canvas(whiteBitmap)
      canvas.drawColor(Color.WHITE)
      canvas.drawBitmap(b, 0F, 0F, null)
      return whiteBitmap
    }

    // Phones are locked to portrait, while tablets keep free rotation.
    if (!resources.getBoolean(R.bool.is_tablet)) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // Adapter with tools model and listener
    val toolsModelList = listOf(
      PaintToolsAdapter.ToolModel(
          getString(R.string.label_tools), R.drawable.ic_tools, PaintToolsAdapter.ToolType.Tools),
      PaintToolsAdapter.ToolModel(
          getString(R.string.label_stroke), R.drawable.ic_strokes, PaintToolsAdapter.ToolType.Strokes),
      PaintToolsAdapter.ToolModel(
          getString(R.string.label_color), R.drawable.ic_color, PaintToolsAdapter.ToolType.Color),
      PaintToolsAdapter.ToolModel(
          getString(R.string.opacity), R.drawable.ic_opacity, PaintToolsAdapter.ToolType.Opacity),
      PaintToolsAdapter.ToolModel(
          getString(R.string.label_eraser), R.drawable.ic_eraser, PaintToolsAdapter.ToolType.Eraser))

    // Default parameters
    loadWidth(resources.toPx(20F))
    // Default pen set through the same listener method the tool dialog uses, which also sets the
    // label.
    loadTool(DrawingTool.PEN)

    // RecyclerView adapter for tools
    findViewById<RecyclerView>(R.id.constraint_tools).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    // Every dialog gets the kid theme color, which is null until the kid has loaded.
    findViewById<RecyclerView>(R.id.constraint_tools).adapter = PaintToolsAdapter(toolsModelList) {
      when (it) {
        PaintToolsAdapter.ToolType.Tools -> {
          val theme = paintModel.kidState.getValue()?.let { resources.getThemeColor(it) }
          ToolDialogFragment.newInstance(theme).show(supportFragmentManager, null)
        }

        PaintToolsAdapter.ToolType.Strokes -> {
          val theme = paintModel.kidState.getValue()?.let { resources.getThemeColor(it) }
          BrushDialogFragment.newInstance(theme).show(supportFragmentManager, null)
        }

        PaintToolsAdapter.ToolType.Opacity -> {
          // The current alpha is passed so the opacity dialog opens at the value in use.
          val alpha = findViewById<DrawView>(R.id.paint_view).getDrawAlpha()
          val theme = paintModel.kidState.getValue()?.let { resources.getThemeColor(it) }
          OpacityDialogFragment.newInstance(alpha, theme).show(supportFragmentManager, null)
        }

        PaintToolsAdapter.ToolType.Color -> {
          val theme = paintModel.kidState.getValue()?.let { resources.getThemeColor(it) }
          ColorDialogFragment.newInstance(theme).show(supportFragmentManager, null)
        }

        PaintToolsAdapter.ToolType.Eraser -> {
          findViewById<TextView>(R.id.current_tool).setText(R.string.label_eraser)
          // Eraser switches mode directly without a dialog; the next loadTool call switches back
          // to DRAW.
          findViewById<DrawView>(R.id.paint_view).setDrawingMode(DrawingMode.ERASER)
        }
      }
    }

    // Save image file
    findViewById<FloatingActionButton>(R.id.fab_save).setOnClickListener {
      // Without storage permission nothing is captured and only a snackbar appears.
      if (checkStoredPermission()) {
        findViewById<FrameLayout>(R.id.progress_bar).visible()

        // createCapture returns an array; its first element must cast to Bitmap, otherwise
        // showError runs.
        val bitmap = findViewById<DrawView>(R.id.paint_view).createCapture(DrawingCapture.BITMAP)[0] as? Bitmap
        if (bitmap != null) {
          // Failures while building the white copy are logged and end in a toast rather than the
          // snackbar.
          Try { whiteBackgroundBitmap(bitmap) }
            .fold(
              { "Error creating bitmap".logE(it); findViewById<FrameLayout>(R.id.progress_bar).gone(); toast(R.string.message_error_unknown) },

              {
                // The original capture is not sent; the white-backed copy arrives as it in this
                // lambda.
                paintModel.send(Commands.SavePhotoFromCameraCommand(bitmap = it)).unsafeRunAsync {
                  // The save result is handled on the UI thread because it updates views and
                  // finishes the activity.
                  runOnUiThread {
                    it.fold(
                      { "Error saving image".logE(it); showError() },

                      {
                        findViewById<FrameLayout>(R.id.progress_bar).gone()

                        firebaseAnalytics?.paintSaveImage()

                        // Queues a photos reload before the screen finishes.
                        addReloadUi(ReloadUi.PhotosReloadUi)
                        toast(R.string.photo_editor_success)
                        finish()
                      })
                  }
                }
              }
            )
        } else showError()
      } else {
        findViewById<ConstraintLayout>(R.id.rootView).longSnackbar(R.string.photo_editor_no_permissions)
      }
    }
  }

  /***** Quit Dialog *****/
  override fun onBackPressed() {
    val title = getString(R.string.quit_dialog_title)
    val message = getString(R.string.quit_dialog_message)
    // Leaving happens only inside the dialog's lambda, so a back press alone never closes the
    // screen.
    showBrameRexDialog(title, message, paintModel.kidState.getValue()?.color ?: Color.TRANSPARENT) {
      super.onBackPressed()
    }
  }

  /***** Helpers *****/
  private fun isPremiumForAdsOnKidsZone(): Boolean {
    // With ads forced on, the user is treated as non-premium; otherwise the premium code is
    // checked by the purchase model.
    if (isShowAdsAlways()) return false

    val codePremium = getPremCode()
    return purchaseModel.isPremium(codePremium)
  }
}
