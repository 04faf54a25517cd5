/*
 * Opens a photo, passed as a URI string in the intent extras under keyPhoto, inside a PhotoEditor
 * canvas, and lets the user draw, erase, add text, emoji and stickers, and apply filters. onCreate
 * sets up ads, the billing connection, immersive mode and the toolbar, then loads the image,
 * registers the observers and tool lists, and asks the model to load the kid whose theme colours
 * the status bar and save button. The activity is the listener for the tool and filter adapters,
 * the bottom sheets and the PhotoEditor callbacks. Each callback forwards to the lazily built
 * PhotoEditor and updates the current_tool label. isFilterVisible tracks whether the filter strip
 * is slid on screen, and back presses check it first.
 */
package com.bramerex.ui.photoeditor

import akme.Akme
import akme.gone
import akme.getPremCode
import akme.getThemeColor
import akme.initializeAds
import akme.isShowAdsAlways
import akme.logD
import akme.logException
import akme.openPhotoEditor
import akme.photoEditorBrushColor
import akme.photoEditorBrushEraser
import akme.photoEditorBrushOpacity
import akme.photoEditorBrushSize
import akme.photoEditorCreateText
import akme.photoEditorEmoji
import akme.photoEditorFilter
import akme.photoEditorSticker
import akme.toast
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.android.billingclient.api.Purchase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.PhotosEditorModel
import com.bramerex.actors.preferences.PhotosEditorModelFactory
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.services.AlbumService
import com.bramerex.services.BillingService
import com.bramerex.services.BillingService.BillingListener
import com.bramerex.services.RepositoryService
import com.bramerex.ui.photoeditor.adapters.FilterListener
import com.bramerex.ui.photoeditor.adapters.FilterViewAdapter
import com.bramerex.ui.photoeditor.dialogs.EmojiBSFragment
import com.bramerex.ui.photoeditor.dialogs.EmojiBSFragment.EmojiListener
import com.bramerex.ui.photoeditor.dialogs.PropertiesBSFragment
import com.bramerex.ui.photoeditor.dialogs.PropertiesBSFragment.Properties
import com.bramerex.ui.photoeditor.dialogs.StickerBSFragment
import com.bramerex.ui.photoeditor.dialogs.StickerBSFragment.StickerListener
import com.bramerex.ui.photoeditor.dialogs.TextEditorDialogFragment
import com.bramerex.ui.photoeditor.dialogs.TextEditorDialogFragment.TextEditor
import com.bramerex.ui.photoeditor.tools.EditingToolsAdapter
import com.bramerex.ui.photoeditor.tools.ToolType

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.ViewType

class KidsPhotoEditorActivity : AppCompatActivity(),
    OnPhotoEditorListener,
    Properties,
    EmojiListener,
    StickerListener,
    EditingToolsAdapter.OnItemSelected, FilterListener {

    private var isFilterVisible: Boolean = false
    private val editingToolsAdapter = EditingToolsAdapter(this)
    private val filterViewAdapter = FilterViewAdapter(this)
    private val constraintSet = ConstraintSet()

    /**
     * Billing client tied to this activity: its activity getter returns the activity, and every
     * purchase update makes purchaseModel refresh, so purchaseState observers see the change.
     */
    private val billingService = object : BillingService(object :
        BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseModel.updatePurchase()
        }
    }) {
        override val activity: Activity
            get() {
                return this@KidsPhotoEditorActivity
            }
    }

    /**
     * Activity-scoped ViewModel; the factory wrapping billingService is used only when no model
     * exists yet, so the same model survives configuration changes.
     */
    private val purchaseModel: PurchaseModel by lazy {
        ViewModelProviders
            .of(this, PurchaseModelFactory(billingService))
            .get(PurchaseModel::class.java)
    }

    internal val photosEditorModel: PhotosEditorModel by lazy {
        ViewModelProviders.of(
            this,
            PhotosEditorModelFactory(
                AlbumService(),
                RepositoryService()
            )
        ).get(PhotosEditorModel::class.java)
    }

    internal val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * Built on first access with findViewById, so it must not be touched before setContentView in
     * onCreate; pinch-scalable text lets added text views be resized with two fingers.
     */
    internal val photoEditor: PhotoEditor by lazy {
        PhotoEditor.Builder(this, findViewById(R.id.photo_editor_view))
            .setPinchTextScalable(true)
            .build()
    }

    private fun showPropertiesBSFragment() {
        PropertiesBSFragment()
            .apply {
                setPropertiesChangeListener(this@KidsPhotoEditorActivity)
                show(supportFragmentManager, tag)
            }
    }

    private fun showEmojiBSFragment() {
        EmojiBSFragment()
            .apply {
                setEmojiListener(this@KidsPhotoEditorActivity)
                show(supportFragmentManager, tag)
            }
    }

    private fun showStickerBSFragment() {
        StickerBSFragment()
            .apply {
                setStickerListener(this@KidsPhotoEditorActivity)
                show(supportFragmentManager, tag)
            }
    }

    /**
     * Order matters here: the content view must be set before the extras block and before anything
     * touches photoEditor, whose lazy builder looks up photo_editor_view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initializeAds()
        billingService.startConnection(this)

        // hide the navigation bar in the photo editor (sticky immersive mode)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        setContentView(R.layout.photo_editor_activity)
        // Missing extras or a missing keyPhoto entry closes the screen; finish() only schedules
        // the close, so the setup below still runs for this call.
        intent.extras
            .let {
                if (null == it || !it.containsKey(keyPhoto))
                    finish()
                else {
                    // Any Throwable from parsing the URI or decoding the image is logged and shown
                    // as a generic error toast, and the screen closes instead of showing an empty
                    // canvas.
                    try {
                        findViewById<PhotoEditorView>(R.id.photo_editor_view)
                            .source
                            .setImageURI(Uri.parse(it.getString(keyPhoto)))
                    } catch (e: Throwable) {
                        Akme.logException(e)
                        toast(R.string.message_error_unknown)
                        finish()
                    }
                }
            }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is blanked so the toolbar shows only the up arrow and menu actions.
        findViewById<Toolbar>(R.id.toolbar).title = ""

        firebaseAnalytics
            ?.openPhotoEditor()

        // Registered before any edits so taps on existing text reach onEditTextChangeListener and
        // add/remove events are logged.
        photoEditor.setOnPhotoEditorListener(this)
        // Observers are attached before LoadKidCommand is sent and before the purchase refresh, so
        // the resulting kid and purchase states reach loadKid and loadAds.
        observeModel()
        registerThings()
        purchaseModel.updatePurchase()
        photosEditorModel
            .send(Commands.LoadKidCommand)
            .unsafeRunAsyncWithLog()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.photo_editor_menu, menu)
        return true
    }

    /**
     * Undo and redo are consumed by the editor and return true; any other id, including the home
     * arrow, falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        when (item?.itemId) {
            R.id.action_undo -> {
                photoEditor.undo()
                true
            }
            R.id.action_redo -> {
                photoEditor.redo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Routes the toolbar up arrow through onBackPressed, so an open filter strip is closed first
     * instead of leaving the screen at once.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Both observers are bound to this activity's lifecycle, and null emissions are ignored.
     */
    private fun observeModel() {
        this
            .photosEditorModel
            .kidState
            .observe(this, Observer {
                it?.let(::loadKid)
            })

        this.purchaseModel.purchaseState.observe(this, Observer {
            it?.let { loadAds() }
        })
    }

    /**
     * Any non-null purchase state hides the ad container; the value itself is not examined here.
     */
    private fun loadAds() =
        findViewById<LinearLayout>(R.id.photo_editor_dialog_ads)
            .gone()

    /**
     * The status bar is tinted only on Lollipop and later, where Window.statusBarColor exists and
     * takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. The save button's background and
     * ripple always take the kid's colour.
     */
    private fun loadKid(kid: Kid) {
        val themeColor = resources.getThemeColor(kid)
        if (Akme.upperOrEqualToLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = themeColor
        }
        findViewById<FloatingActionButton>(R.id.fab_save)
            .backgroundTintList = ColorStateList.valueOf(themeColor)
        findViewById<FloatingActionButton>(R.id.fab_save)
            .rippleColor = themeColor
    }

    /**
     * Phones are locked to portrait, and tablets, as reported by the is_tablet resource, keep free
     * rotation.
     */
    private fun registerThings() {
        if (!resources.getBoolean(R.bool.is_tablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Each RecyclerView gets its own horizontal LinearLayoutManager, because a layout manager
        // cannot be attached to two RecyclerViews at once.
        LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
            .also {
                findViewById<RecyclerView>(R.id.constraint_tools).layoutManager = it
                findViewById<RecyclerView>(R.id.constraint_tools).adapter = editingToolsAdapter
            }

        LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
            .also {
                findViewById<RecyclerView>(R.id.filter_view).layoutManager = it
                findViewById<RecyclerView>(R.id.filter_view).adapter = filterViewAdapter
            }

        findViewById<FloatingActionButton>(R.id.fab_save)
            .setOnClickListener(SaveClickListener(this))
    }

    private fun isPremiumForAdsOnKidsZone(): Boolean {
        if (!isShowAdsAlways()) {
            return purchaseModel.isPremium(getPremCode())
        }
        return false
    }

    /**
     * While the filter strip is shown, back only slides it away and resets the label to the app
     * name. Otherwise the default back handling closes the screen.
     */
    override fun onBackPressed() {
        if (isFilterVisible) {
            showFilter(false)
            findViewById<TextView>(R.id.current_tool).setText(R.string.app_name)
        } else if (!photoEditor.isCacheEmpty) {
            super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * PhotoEditor calls this when an existing text view is tapped; a null text is ignored. The
     * dialog opens pre-filled, and onDone rewrites that same rootView with the new text and colour
     * instead of adding a new view.
     */
    override fun onEditTextChangeListener(rootView: View?, text: String?, colorCode: Int) {
        firebaseAnalytics?.photoEditorCreateText()
        text?.let {
            TextEditorDialogFragment.show(this, text, colorCode)
                .setOnTextEditorListener(object : TextEditor {
                    override fun onDone(inputText: String?, colorCode: Int) {
                        photoEditor.editText(rootView, inputText, colorCode)
                        findViewById<TextView>(R.id.current_tool).setText(R.string.label_text)
                    }
                })
        }
    }

    /**
     * These PhotoEditor view-lifecycle callbacks only write debug logs and change no state.
     */
    override fun onStartViewChangeListener(viewType: ViewType?) {
        "onStartViewChangeListener() called with: viewType = [$viewType]".logD()
    }

    override fun onRemoveViewListener(numberOfAddedViews: Int) {
        "onRemoveViewListener() called with: numberOfAddedViews = [$numberOfAddedViews]".logD()
    }

    override fun onRemoveViewListener(viewType: ViewType?, numberOfAddedViews: Int) {
        "onRemoveViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]".logD()
    }

    override fun onAddViewListener(viewType: ViewType?, numberOfAddedViews: Int) {
        "onAddViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]".logD()
    }

    override fun onStopViewChangeListener(viewType: ViewType?) {
        "onStopViewChangeListener() called with: viewType = [$viewType]".logD()
    }

    /**
     * Colour, opacity and size callbacks come from the PropertiesBSFragment opened by the BRUSH
     * tool. Each one records an analytics event, applies the value to the active brush and keeps
     * the label on brush.
     */
    override fun onColorChanged(colorCode: Int) {
        firebaseAnalytics?.photoEditorBrushColor()
        photoEditor.setBrushColor(colorCode)
        findViewById<TextView>(R.id.current_tool).setText(R.string.label_brush)
    }

    override fun onOpacityChanged(opacity: Int) {
        firebaseAnalytics?.photoEditorBrushOpacity()
        photoEditor.setOpacity(opacity)
        findViewById<TextView>(R.id.current_tool).setText(R.string.label_brush)
    }

    override fun onBrushSizeChanged(brushSize: Int) {
        firebaseAnalytics?.photoEditorBrushSize()
        // The sheet reports an Int, while PhotoEditor takes the brush size as a Float, so a value
        // of 25 becomes 25.0f.
        photoEditor.setBrushSize(brushSize.toFloat())
        findViewById<TextView>(R.id.current_tool).setText(R.string.label_brush)
    }

    /**
     * The emoji string is added as a new movable view on the canvas.
     */
    override fun onEmojiClick(emojiUnicode: String?) {
        firebaseAnalytics?.photoEditorEmoji()
        photoEditor.addEmoji(emojiUnicode)
        findViewById<TextView>(R.id.current_tool).setText(R.string.label_emoji)
    }

    /**
     * The sticker bitmap is added as a new image view on the canvas.
     */
    override fun onStickerClick(bitmap: Bitmap?) {
        firebaseAnalytics?.photoEditorSticker()
        photoEditor.addImage(bitmap)
        findViewById<TextView>(R.id.current_tool).setText(R.string.label_sticker)
    }

    /**
     * A null tool is ignored. Emoji and sticker only open their sheets; the label changes later,
     * when an item is picked in onEmojiClick or onStickerClick.
     */
    override fun onToolSelected(toolType: ToolType?) {
        toolType?.let {
            when (toolType) {
                ToolType.BRUSH -> {
                    // Drawing mode is switched on before the properties sheet opens, so the
                    // colour, size and opacity picked there apply to a brush that is already
                    // active.
                    photoEditor.setBrushDrawingMode(true)
                    findViewById<TextView>(R.id.current_tool).setText(R.string.label_brush)
                    showPropertiesBSFragment()
                }
                ToolType.TEXT -> {
                    // The dialog opens empty; onDone adds a new text view, unlike
                    // onEditTextChangeListener, which edits an existing one.
                    TextEditorDialogFragment.show(this)
                        .setOnTextEditorListener(object : TextEditor {
                            override fun onDone(inputText: String?, colorCode: Int) {
                                photoEditor.addText(inputText, colorCode)
                                findViewById<TextView>(R.id.current_tool).setText(R.string.label_text)
                            }
                        })
                }
                ToolType.ERASER -> {
                    firebaseAnalytics?.photoEditorBrushEraser()
                    photoEditor.brushEraser()
                    findViewById<TextView>(R.id.current_tool).setText(R.string.label_eraser)
                }
                ToolType.FILTER -> {
                    firebaseAnalytics?.photoEditorFilter()
                    findViewById<TextView>(R.id.current_tool).setText(R.string.label_filter)
                    showFilter(true)
                }
                ToolType.EMOJI -> showEmojiBSFragment()
                ToolType.STICKER -> showStickerBSFragment()
            }
        }
    }

    /**
     * A null filter is ignored; otherwise the effect is applied to the whole source image.
     */
    override fun onFilterSelected(photoFilter: PhotoFilter?) {
        photoFilter?.let {
            photoEditor.setFilterEffect(photoFilter)
        }
    }

    /**
     * The layout's current constraints are cloned on each call, so only filter_view's horizontal
     * anchors change and the rest of the layout keeps its state.
     */
    private fun showFilter(isVisible: Boolean) {
        isFilterVisible = isVisible
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.rootView))

        if (isVisible) {
            // When shown, the strip's start and end are both pinned to the parent's edges, so it
            // spans the full width.
            constraintSet.clear(findViewById<RecyclerView>(R.id.filter_view).id, ConstraintSet.START)
            constraintSet.connect(findViewById<RecyclerView>(R.id.filter_view).id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(findViewById<RecyclerView>(R.id.filter_view).id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            // When hidden, the strip's start is tied to the parent's END and its end is cleared,
            // so it sits just past the right edge, off screen.
            constraintSet.connect(findViewById<RecyclerView>(R.id.filter_view).id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.clear(findViewById<RecyclerView>(R.id.filter_view).id, ConstraintSet.END)
        }

        // The move is animated over 350 ms with tension 1.0, so the strip pulls back slightly,
        // overshoots and then settles.
        val changeBounds = ChangeBounds()
        changeBounds.duration = 350
        changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
        // beginDelayedTransition must run before applyTo so it captures the old bounds and
        // animates toward the new ones.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView), changeBounds)
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
    }

    companion object {
        const val name = "photo_editor"
        /**
         * Intent extra key for the photo URI string that onCreate reads.
         */
        const val keyPhoto = "keyPhoto"
    }
}
