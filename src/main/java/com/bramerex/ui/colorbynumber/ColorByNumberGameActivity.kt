/*
 * Runs a color-by-number puzzle screen. It reads a puzzle filename from the launching intent and
 * asks GameViewModel to load the kid profile and then that JSON puzzle. Each (PixelData,
 * PixelGame) pair the view model publishes redraws the board, preview and palette. Board edits are
 * saved through the view model and rechecked to mark finished colors and possibly show a win
 * dialog. BillingService purchase updates refresh PurchaseModel, whose state changes hide the ad
 * strip; filename is set once in onCreate and the screen closes when it is missing.
 */
package com.bramerex.ui.colorbynumber

import akme.gone
import akme.getPremCode
import akme.initializeAds
import akme.isShowAdsAlways
import akme.openColorByNumber
import akme.showBrameRexDialog
import akme.unsafeRunAsyncWithLog

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import android.widget.LinearLayout

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.colorbynumber.GameViewModel
import com.bramerex.actors.colorbynumber.GameViewModelFactory
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.PixelData
import com.bramerex.models.PixelGame
import com.bramerex.models.PixelSelection
import com.bramerex.services.AssetService
import com.bramerex.services.BillingService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.PixelGameView
import com.bramerex.ui.commons.widgets.PixelPreviewView
import com.bramerex.ui.commons.widgets.SelectColorsView

class ColorByNumberGameActivity : AppCompatActivity(), AssetService {

    companion object {
        const val name = "color_by_number"
        const val jsonKey = "jsonKey"
    }

    /**
     * The listener reads the lazy purchaseModel, so a purchase update can be what first creates
     * that view model.
     */
    private val billingService = object : BillingService(object : BillingService.BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseModel.updatePurchase()
        }
    }) {
        override val activity: Activity
            get() = this@ColorByNumberGameActivity
    }
    /**
     * Lazy creation defers ViewModelProviders.of until first use, which happens in onCreate or
     * later when the activity is attached.
     */
    private val purchaseModel: PurchaseModel by lazy { ViewModelProviders.of(this, PurchaseModelFactory(billingService)).get(PurchaseModel::class.java) }
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    private val gameViewModel by lazy { ViewModelProviders.of(this, GameViewModelFactory(this, JsonService(), RepositoryService())).get(GameViewModel::class.java) }

    /**
     * Stays null until onCreate; the clear and save actions do nothing while it is null.
     */
    private var filename: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeAds()
        billingService.startConnection(this)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.colorbynumber_game_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        firebaseAnalytics?.openColorByNumber()
        findViewById<Toolbar>(R.id.toolbar).let {
            it.title = ""
        }

        // A missing key or a null value both leave filename null, which sends control to finish()
        // below.
        filename = intent.extras?.takeIf {
            it.containsKey(jsonKey)
        }?.getString(jsonKey, null)

        filename?.let {
            // Init Game
            purchaseModel.updatePurchase()
            // The binding block runs the kid command before the JSON command, and the whole chain
            // starts asynchronously. This means observeModel registers before any result arrives,
            // and LiveData still delivers the latest value.
            binding {
                !gameViewModel.send(Commands.LoadKidCommand)
                !gameViewModel.send(Commands.LoadJsonCommand(it))
            }.unsafeRunAsyncWithLog()
            observeModel()
        } ?: run {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.colorbynumber_game_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_clear -> {
                // The dialog uses the kid's color, falling back to 0 when kidState has no value
                // yet. The confirm block sends ClearGameCommand for the current file.
                showBrameRexDialog(
                    getString(R.string.clean_picture_title),
                    getString(R.string.clean_picture_message),
                    gameViewModel.kidState.getValue()?.color ?: 0
                ) {
                    filename?.let {
                        gameViewModel.send(Commands.ClearGameCommand(it)).unsafeRunAsyncWithLog()
                    }
                }
                // Returning here exits the whole method with true, marking the clear action as
                // handled.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Hides the ad container on every purchase-state emission.
     */
    private fun loadAds() {
        findViewById<LinearLayout>(R.id.color_by_number_ads).let {
            it.gone()
        }
    }

    private fun isPremiumForAdsOnKidsZone(): Boolean {
        return if (!isShowAdsAlways()) {
            purchaseModel.isPremium(getPremCode())
        } else {
            false
        }
    }

    private fun observeModel() {
        gameViewModel.pixelState.observe(this, Observer { pixel ->
            pixel?.let {
                loadPixel(it)
            }
        })

        purchaseModel.purchaseState.observe(this, Observer { status ->
            status?.let {
                loadAds()
            }
        })
    }

    private fun checkFinishedColors(pixelGrid: PixelData, pixelGame: PixelGame, isFinalGame: Boolean) {
        // Both grids are flattened and zipped cell by cell, pairing each cell's color index with
        // its selection state. Indices run from 0 through colors.size inclusive, so 3 colors give
        // 4 checks (0, 1, 2, 3). An index with no cells yields an empty list, which all() treats
        // as finished, so setFinished is also called for it.
        val finishedColors = pixelGrid.data.flatten().zip(pixelGame.data.flatten()).let { pixels ->
            (0..pixelGrid.colors.size).map { color ->
                pixels.filter { it.first == color }.map { vals -> vals.second }.all { it == PixelSelection.SuccessSelection }.also { finished ->
                    if (finished) {
                        findViewById<SelectColorsView>(R.id.select_colors).setFinished(color)
                    }
                }
            }.all { it }
        }
        // Only calls from a board edit pass true, so loading an already completed puzzle marks its
        // colors without showing the win dialog.
        if (isFinalGame && finishedColors) {
            showBrameRexDialog(
                getString(R.string.color_by_number_win_title),
                getString(R.string.color_by_number_win_message),
                gameViewModel.kidState.getValue()?.color ?: 0,
                showCancel = false
            ) {}
        }
    }

    private fun loadPixel(pixel: Pair<PixelData, PixelGame>) {

        findViewById<PixelGameView>(R.id.pixel_view).let {
            it.loadPixelatedImage(pixel.first, pixel.second, false)
            // The callback captures the PixelData from this emission and is replaced on the next
            // one. It saves the edited game, redraws the preview with the new selections and
            // rechecks finished colors.
            it.onChangeGame = { pixelGame ->
                filename?.let {
                    gameViewModel.send(Commands.SaveGameCommand(it, pixelGame)).unsafeRunAsyncWithLog()
                }
                findViewById<PixelPreviewView>(R.id.pixel_view_preview).let { p ->
                    p.loadPixelatedImage(pixel.first, pixelGame, false)
                    checkFinishedColors(pixel.first, pixelGame, true)
                }
            }
        }

        findViewById<SelectColorsView>(R.id.select_colors).let {
            // The palette reports the chosen color index, which becomes the board's active color
            // for later taps.
            it.setColors(pixel.first.colors) {i ->
                findViewById<PixelGameView>(R.id.pixel_view).let {
                    it.colorSelected = i
                }
            }
        }

        findViewById<PixelPreviewView>(R.id.pixel_view_preview).let {
            it.loadPixelatedImage(pixel.first, pixel.second, false)
            // The initial check marks colors already completed in the saved game.
            checkFinishedColors(pixel.first, pixel.second, false)
        }
    }
}
