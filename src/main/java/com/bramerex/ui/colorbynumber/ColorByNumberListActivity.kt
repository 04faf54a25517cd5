/*
 * Shows a themed list of color-by-number pictures and opens one as a game when it is tapped.
 * onCreate sets up ads, billing and analytics, then registers LiveData observers before sending
 * the load commands to colorByNumberViewModel. The view-state observer switches between progress,
 * list and message views. The list observer builds or patches the PixelatedAdapter. Opening a game
 * stores its JSON name in lastJsonNameOpen, and onActivityResult uses that name to reload only
 * that picture.
 */
package com.bramerex.ui.colorbynumber

import akme.Akme
import akme.checkStoredPermission
import akme.getMonsterDrawableId
import akme.getPremCode
import akme.getThemeColor
import akme.gone
import akme.initializeAds
import akme.isShowAdsAlways
import akme.openColorByNumberList
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.colorbynumber.ColorByNumberViewModel
import com.bramerex.actors.colorbynumber.ColorByNumberViewModelFactory
import com.bramerex.actors.navigation.NavigationStatelessModel
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.GalleryError
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.PixelItemWithDataList
import com.bramerex.models.ViewItemState
import com.bramerex.services.AssetService
import com.bramerex.services.BillingService
import com.bramerex.services.ContextService
import com.bramerex.services.JsonService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.colorbynumber.adapters.PixelatedAdapter

import kotlinx.android.synthetic.main.color_by_number_list_activity.*

class ColorByNumberListActivity :
    AppCompatActivity(),
    AssetService,
    ContextService {

    // gameResult is the request code sent with OpenColorByNumberCommand, and onActivityResult
    // matches it to know a game screen returned.
    companion object {
        const val gameResult = 1000

        fun getIntent(context: Context) = Intent(context, ColorByNumberListActivity::class.java)
    }

    // last file name open to update
    private var lastJsonNameOpen: String? = null

    // Lazy, and billingService's listener also reads it, so the two properties refer to each other
    // but resolve at first use; onCreate forces creation through updatePurchase.
    private val purchaseModel: PurchaseModel by lazy {
        ViewModelProviders.of(this, PurchaseModelFactory(billingService))
            .get(PurchaseModel::class.java)
    }
    // Anonymous subclass that hands this activity to the billing code and forwards every purchase
    // update to purchaseModel so premium state is refreshed.
    private val billingService =
        object : BillingService(object : BillingService.BillingListener {
            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                purchaseModel.updatePurchase()
            }
        }) {
            override val activity: Activity
                get() = this@ColorByNumberListActivity
        }
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    // Built eagerly with the activity; used only to send the command that opens a game.
    private val navigationStatelessModel =
        NavigationStatelessModel(this, RepositoryService())

    // Obtained through ViewModelProviders with the activity as owner, so the same instance is
    // returned while this activity's ViewModel store lives.
    private val colorByNumberViewModel: ColorByNumberViewModel by lazy {
        ViewModelProviders.of(
            this,
            ColorByNumberViewModelFactory(this, JsonService(), RepositoryService())
        ).get(ColorByNumberViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.color_by_number_list_activity)
        initializeAds()
        // The billing connection is started before updatePurchase asks purchaseModel for the
        // current purchases.
        billingService.startConnection(this)
        firebaseAnalytics?.let { firebaseAnalytics.openColorByNumberList() }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        purchaseModel.updatePurchase()
        // Observers are attached before the load commands below are sent, so the kid and list
        // states they produce reach loadKid and loadList.
        observeModel()
        // Arrow IO comprehension: each `!` runs its command in order, so the pixel info is loaded
        // only after the kid load succeeds; a failure in either skips the rest and reaches the
        // handler, which posts a DefaultFailedNotification.
        binding {
            !colorByNumberViewModel.send(Commands.LoadKidCommand)
            !colorByNumberViewModel.send(Commands.LoadPixelInfoCommand)
            Unit
        }.unsafeRunAsyncWithException {
            colorByNumberViewModel.notification(Notifications.DefaultFailedNotification(it))
        }
    }

    private fun observeModel() {
        // The state is a pair of the item list and a TypeLoad telling loadList whether to rebuild
        // the adapter or refresh one row.
        colorByNumberViewModel.pixelDataListState.observe(this, Observer { paths ->
            paths?.let { loadList(it.first, it.second) }
        })
        colorByNumberViewModel.viewState.observe(this, Observer { state ->
            val itemState = state?.state
            // A null state or view state matches no branch and leaves the screen as it is; an
            // empty success is shown as EmptyError, and a failure is split by whether storage
            // permission is granted.
            when {
                itemState == ViewItemState.WaitingViewState -> showLoading()
                itemState is ViewItemState.SuccessViewState -> if (itemState.empty) {
                    showError(GalleryError.EmptyError)
                } else {
                    showData()
                }
                itemState is ViewItemState.FailedViewState -> if (checkStoredPermission()) {
                    showError(GalleryError.UnknownError)
                } else {
                    showError(GalleryError.MissingPermissionError)
                }
            }
        })
        colorByNumberViewModel.kidState.observe(this, Observer { kid ->
            kid?.let { loadKid(it) }
        })
    }

    // Supplies this activity as the Context required by ContextService.
    override fun getContext(): Context = this

    // The toolbar's up arrow behaves like the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code counts, so a cancelled game still refreshes its row; lastJsonNameOpen is
        // cleared so a later result without a new open reloads nothing.
        if (requestCode == gameResult) {
            lastJsonNameOpen?.let {
                val command = Commands.GetPixelGameCommand(it)
                colorByNumberViewModel.send(command).unsafeRunAsyncWithLog()
            }
            lastJsonNameOpen = null

        }
    }

    // The kid's theme color tints the status bar (Lollipop and above only), the toolbar and the
    // message button, and the kid also picks the toolbar monster image.
    private fun loadKid(kid: Kid) {
        val themeColor = resources.getThemeColor(kid)
        if (Akme.upperOrEqualToLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = themeColor
        }
        toolbar_root.setBackgroundColor(themeColor)
        toolbar_monster.setImageResource(resources.getMonsterDrawableId(kid))
        colorbynumber_message.setButtonColor(themeColor)
    }

    private fun loadList(pixelItemList: PixelItemWithDataList, typeLoad: ColorByNumberViewModel.TypeLoad) {
        // Records which picture was opened before navigating, so the result handler knows which
        // item to reload.
        val goToGame: (String) -> Unit = { jsonName ->
            lastJsonNameOpen = jsonName
            navigationStatelessModel.send(
                Commands.OpenColorByNumberCommand(
                    jsonName,
                    gameResult
                )
            ).unsafeRunAsyncWithLog()
        }
        // AllData installs a new adapter with the full list; OneItem swaps the list into the
        // existing adapter and redraws a single row, e.g. files [a, b, c] with filename b gives
        // notifyItemChanged(1). A missing filename gives index -1, and a recycler without a
        // PixelatedAdapter is left untouched.
        when (typeLoad) {
            is ColorByNumberViewModel.TypeLoad.AllData -> {
                colorbynumber_recycler.apply {
                    adapter = PixelatedAdapter(pixelItemList.items, goToGame)
                }
            }
            is ColorByNumberViewModel.TypeLoad.OneItem -> {
                val adapter =
                    (colorbynumber_recycler.adapter) as? PixelatedAdapter
                adapter?.let {
                    adapter.objects = pixelItemList.items
                    val items = pixelItemList.items.map { it.file }
                    adapter.notifyItemChanged(items.indexOf(typeLoad.filename))
                }
            }
        }

    }

    // showLoading, showData and showError each leave exactly one of the progress bar, recycler and
    // message view visible.
    private fun showLoading() {
        colorbynumber_progress_bar.visible()
        colorbynumber_recycler.gone()
        colorbynumber_message.gone()
    }

    private fun showData() {
        colorbynumber_progress_bar.gone()
        colorbynumber_recycler.visible()
        colorbynumber_message.gone()
    }

    // Each branch sets its own text and button label and replaces the click listener. In every
    // branch the listener resends LoadPixelInfoCommand and reports failures through the same
    // notification path as onCreate.
    private fun showError(error: GalleryError) {
        colorbynumber_progress_bar.gone()
        colorbynumber_recycler.gone()
        colorbynumber_message.visible()
        when (error) {
            GalleryError.EmptyError -> {
                colorbynumber_message.setMessage(getString(R.string.message_error_empty))
                colorbynumber_message.setButtonLabel(getString(R.string.reload))
                colorbynumber_message.setOnClickListener {
                    colorByNumberViewModel.send(
                        Commands.LoadPixelInfoCommand
                    ).unsafeRunAsyncWithException {
                        colorByNumberViewModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
            GalleryError.MissingPermissionError -> {
                colorbynumber_message.setMessage(getString(R.string.message_error_permission_stored))
                colorbynumber_message.setButtonLabel(getString(R.string.configure))
                colorbynumber_message.setOnClickListener {
                    colorByNumberViewModel.send(
                        Commands.LoadPixelInfoCommand
                    ).unsafeRunAsyncWithException {
                        colorByNumberViewModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
            GalleryError.UnknownError -> {
                colorbynumber_message.setMessage(getString(R.string.message_error_unknown))
                colorbynumber_message.setButtonLabel(getString(R.string.reload))
                colorbynumber_message.setOnClickListener {
                    colorByNumberViewModel.send(
                        Commands.LoadPixelInfoCommand
                    ).unsafeRunAsyncWithException {
                        colorByNumberViewModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
        }
    }

    // Returns false whenever ads are forced on; otherwise the result comes from
    // purchaseModel.isPremium with the premium code and true.
    private fun isPremiumForAdsOnKidsZone(): Boolean {
        return if (isShowAdsAlways()) {
            false
        } else {
            purchaseModel.isPremium(getPremCode(), true)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
