/*
 * Lets the user draw a new template on a white canvas and save it as a bitmap through PaintModel.
 * onCreate sets up the toolbar and canvas, starts observing the model's kid state and wires the
 * tool strip and save button. Only after that does it send LoadKidCommand; a loaded kid's theme
 * colour then tints the status bar and save button. The tool strip opens dialogs whose callbacks
 * (loadTool, loadWidth, loadOpacity) change the canvas. Saving captures the canvas, sends it to
 * the model and, on success, queues a photos reload and closes the screen.
 */
package com.bramerex.ui.paint

import akme.Akme
import akme.checkStoredPermission
import akme.gone
import akme.getThemeColor
import akme.logE
import akme.longSnackbar
import akme.openPaint
import akme.paintSaveTemplate
import akme.addReloadUi
import akme.isZoomEnabledOnPaintApp
import akme.toPx
import akme.toast
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.byox.drawview.enums.DrawingCapture
import com.byox.drawview.enums.DrawingMode
import com.byox.drawview.enums.DrawingTool
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.PaintModel
import com.bramerex.actors.preferences.PaintModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.ReloadUi
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.paint.adapters.PaintToolsAdapter
import com.bramerex.ui.paint.dialogs.BrushDialogFragment
import com.bramerex.ui.paint.dialogs.BrushDialogListener
import com.bramerex.ui.paint.dialogs.OpacityDialogFragment
import com.bramerex.ui.paint.dialogs.OpacityDialogListener
import com.bramerex.ui.paint.dialogs.ToolDialogFragment
import com.bramerex.ui.paint.dialogs.ToolDialogListener

import kotlinx.android.synthetic.main.paint_activity.*

class NewTemplateActivity : AppCompatActivity(), ToolDialogListener, OpacityDialogListener, BrushDialogListener {

    private val firebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    // The model is scoped to this activity and built by the factory from new service instances;
    // being lazy, it is first created when onCreate observes it.
    private val paintModel by lazy {
        ViewModelProviders.of(this, PaintModelFactory(AlbumService(), RepositoryService()))
            .get(PaintModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paint_activity)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        firebaseAnalytics?.openPaint()

        // The ads container in the shared paint layout is hidden on this screen.
        findViewById<LinearLayout>(R.id.paint_dialog_ads).gone()
        toolbar.title = ""
        paint_view.setBackgroundColor(Color.WHITE)
        // Whether the canvas can zoom depends on the value returned by isZoomEnabledOnPaintApp.
        paint_view.setZoomEnabled(isZoomEnabledOnPaintApp())

        observeModel()
        registerThings()

        // Sent after observeModel, so the kid this command loads reaches loadKid and recolours the
        // screen.
        paintModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.paint_menu, menu)
        return true
    }

    // Each handled item returns true to consume the click; any other item is passed to the
    // superclass.
    override fun onOptionsItemSelected(item: MenuItem?) = when(item?.itemId) {
        R.id.action_undo -> {
            paint_view.undo()
            true
        }
        R.id.action_redo -> {
            paint_view.redo()
            true
        }
        R.id.action_clear -> {
            // Wipes every stroke from the canvas, unlike undo, which removes one step.
            paint_view.restartDrawing()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // The toolbar's up arrow acts like the back button and leaves this screen.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun observeModel() {
        // Null values are skipped, so the default colours remain until a kid is loaded.
        paintModel.kidState.observe(this, Observer { kid ->
            kid?.let {
                loadKid(it)
            }
        })
    }

    private fun loadKid(kid: Kid) {
        val color = this.resources.getThemeColor(kid)
        // statusBarColor exists only from Lollipop on, and the flag is needed for the window to
        // paint the status bar background itself.
        if (Akme.upperOrEqualToLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
        fab_save.backgroundTintList = ColorStateList.valueOf(color)
        fab_save.setRippleColor(color)
    }

    // Called from the brush dialog and once at startup; setting DRAW mode also leaves eraser mode.
    override fun loadWidth(width: Int) {
        paint_view.setDrawingMode(DrawingMode.DRAW)
        paint_view.setDrawWidth(width)
    }

    // Only the alpha changes here, so the current drawing or eraser mode is kept.
    override fun loadOpacity(alpha: Int) {
        paint_view.setDrawAlpha(alpha)
    }

    override fun loadTool(tool: DrawingTool) {
        paint_view.setDrawingMode(DrawingMode.DRAW)
        paint_view.setDrawingTool(tool)
        // The label follows the chosen tool; any tool not listed leaves the previous label in
        // place.
        when(tool) {
            DrawingTool.PEN -> current_tool.setText(R.string.label_pen)
            DrawingTool.LINE -> current_tool.setText(R.string.label_line)
            DrawingTool.ARROW -> current_tool.setText(R.string.label_arrow)
            DrawingTool.RECTANGLE -> current_tool.setText(R.string.label_rectangle)
            DrawingTool.CIRCLE -> current_tool.setText(R.string.label_circle)
            DrawingTool.ELLIPSE -> current_tool.setText(R.string.label_ellipse)
            else -> {}
        }
    }

    private fun registerThings() {

        // Shared failure path: hides the spinner and shows a long snackbar on the root view.
        val showError: () -> Unit = { progress_bar.gone().also {
            rootView.longSnackbar(R.string.photo_editor_failed)
        }}

        val listOfTools = listOf(
            PaintToolsAdapter.ToolModel(getString(R.string.label_tools), R.drawable.ic_tools, PaintToolsAdapter.ToolType.Tools),
            PaintToolsAdapter.ToolModel(getString(R.string.label_stroke), R.drawable.ic_strokes, PaintToolsAdapter.ToolType.Strokes),
            PaintToolsAdapter.ToolModel(getString(R.string.label_opacity), R.drawable.ic_opacity, PaintToolsAdapter.ToolType.Opacity),
            PaintToolsAdapter.ToolModel(getString(R.string.label_eraser), R.drawable.ic_eraser, PaintToolsAdapter.ToolType.Eraser)
        )
        // Startup defaults: a 20-unit width converted to pixels by toPx, the pen tool and a light
        // gray colour.
        loadWidth(resources.toPx(20f))
        loadTool(DrawingTool.PEN)
        paint_view.setDrawColor(Color.LTGRAY)
        toolbar.title = getString(R.string.new_template)

        constraint_tools.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        constraint_tools.adapter = PaintToolsAdapter(listOfTools) {
            if (it == PaintToolsAdapter.ToolType.Tools) {
                // Each dialog receives the kid's theme colour, or null when no kid has been loaded
                // yet.
                val color = paintModel.kidState.getValue()?.let { this.resources.getThemeColor(it) }
                ToolDialogFragment.newInstance(color).show(supportFragmentManager, null)
            }
            else if (it == PaintToolsAdapter.ToolType.Strokes) {
                val color = paintModel.kidState.getValue()?.let { this.resources.getThemeColor(it) }
                BrushDialogFragment.newInstance(color).show(supportFragmentManager, null)
            }
            else if (it == PaintToolsAdapter.ToolType.Opacity) {
                val color = paintModel.kidState.getValue()?.let { this.resources.getThemeColor(it) }
                // The opacity dialog opens with the canvas's current alpha as its starting value.
                OpacityDialogFragment.newInstance(paint_view.getDrawAlpha(), color)
                    .show(supportFragmentManager, null)
            }
            else if (it == PaintToolsAdapter.ToolType.Eraser) {
                // The eraser opens no dialog and switches mode directly; the next width or tool
                // choice returns the canvas to DRAW.
                current_tool.setText(R.string.label_eraser)
                paint_view.setDrawingMode(DrawingMode.ERASER)
            }
        }

        fab_save.setOnClickListener {
            // Saving requires the stored-permission check to pass; otherwise only a snackbar is
            // shown and nothing is captured.
            if (checkStoredPermission()) {
                progress_bar.visible()
                // Only the first capture result is used; if it is not a Bitmap, the safe cast
                // yields null and the error path runs.
                val image = paint_view.createCapture(DrawingCapture.BITMAP)[0] as? Bitmap
                if (image != null) {
                    paintModel.send(Commands.SaveTemplatePaintCommand(image)).unsafeRunAsync { result ->
                        runOnUiThread {
                            // The first lambda handles a failure by logging it and showing the
                            // error; the second handles success.
                            result.fold(
                                {
                                    "Error saving image".logE(it)
                                    showError()
                                },
                                {
                                    progress_bar.gone()
                                    firebaseAnalytics?.paintSaveTemplate()
                                    // Queues a photos reload so that a photo list elsewhere can
                                    // refresh and show the new template.
                                    addReloadUi(ReloadUi.PhotosReloadUi)
                                    toast(R.string.paint_template_success)
                                    finish()
                                }
                            )
                        }
                    }
                }
                else {
                    showError()
                }
            }
            else {
                rootView.longSnackbar(R.string.photo_editor_no_permissions)
            }
        }

    }

    companion object {
        /**
         * Builds a plain intent for this screen with no extras, since the screen needs no input.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, NewTemplateActivity::class.java)
        }
    }

}
