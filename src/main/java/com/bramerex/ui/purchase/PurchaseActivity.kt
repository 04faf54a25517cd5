/*
 * Runs a purchase screen for two products, a local one and a remote "forever" one, and can also
 * open the remote app. Two activity-scoped view models share one billing service: purchaseModel
 * holds loading state, owned purchases and SKU details, and purchaseScreenModel runs commands and
 * provides the kid used for colouring. onCreate wires the click handlers and observers, starts the
 * billing connection, then asks for a purchase refresh and the kid. Observers switch the screen
 * between progress, content and error, and redraw buttons and prices when purchases or SKU details
 * change.
 */
package com.bramerex.ui.purchase

import akme.Akme
import akme.gone
import akme.getThemeColor
import akme.openPurchase
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.actors.purchase.PurchaseScreenModel
import com.bramerex.actors.purchase.PurchaseScreenModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.KidPurchase
import com.bramerex.models.ViewItemState
import com.bramerex.services.BillingService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.PurchaseButtonView

import kotlinx.android.synthetic.main.purchase_activity.*

class PurchaseActivity : AppCompatActivity(), ContextService {

    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    // When billing reports changed purchases, this listener refreshes purchaseModel, and the
    // observers below then redraw the buttons and prices. The activity override hands this screen
    // to the billing service.
    private val billingService = object : BillingService(object : BillingService.BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseModel.updatePurchaseAndDetails()
        }
    }) {
        override val activity: Activity
            get() = this@PurchaseActivity
    }

    override fun getContext(): Context = this

    // Created on first use. ViewModelProviders keeps it scoped to this activity, and its factory
    // gets the same billingService that purchaseModel uses.
    private val purchaseScreenModel: PurchaseScreenModel by lazy {
        val factory = PurchaseScreenModelFactory(billingService, this, RepositoryService())
        ViewModelProviders.of(this, factory)[PurchaseScreenModel::class.java]
    }

    private val purchaseModel: PurchaseModel by lazy {
        val factory = PurchaseModelFactory(billingService)
        ViewModelProviders.of(this, factory)[PurchaseModel::class.java]
    }

    // Click handlers and observers are set up before the billing connection starts and before the
    // refresh and load-kid requests are sent.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)
        firebaseAnalytics?.openPurchase()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadUi()
        observeModel()
        billingService.startConnection(this)
        purchaseModel.updatePurchaseAndDetails()
        purchaseScreenModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    // Up navigation behaves like the back button, then returns the result of the superclass.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun loadUi() {
        purchase_in_app.setOnClickListener {
            // A tap sends the purchase command only when hasLocal reports that the local product
            // is not owned.
            if (!purchaseModel.hasLocal(null)) {
                purchaseScreenModel.send(Commands.InitiatePurchaseFlowCommand(KidPurchase.LocalPurchase)).unsafeRunAsyncWithLog()
            }
        }
        purchase_subs.setOnClickListener {
            if (!purchaseModel.hasRemote(null)) {
                purchaseScreenModel.send(Commands.InitiatePurchaseFlowCommand(KidPurchase.RemoteForeverPurchase))
                    .unsafeRunAsyncWithLog()
            }
        }

        go_to_app.setOnClickListener {
            purchaseScreenModel.send(Commands.OpenBrameRexRemoteCommand).unsafeRunAsyncWithLog()
        }
    }

    private fun observeModel() {
        purchaseModel.viewState.observe(this, Observer {
            // A null state matches no branch, so the current view is left as it is.
            when (it?.state) {
                ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> showData()
                is ViewItemState.FailedViewState -> showError()
            }
        })

        // Purchases and SKU details arrive separately, so both feeds trigger the same redraw, and
        // updatePurchases itself checks that data is ready.
        purchaseModel.purchaseState.observe(this, Observer {
            updatePurchases()
        })

        purchaseModel.skuDetailsState.observe(this, Observer {
            updatePurchases()
        })

        purchaseScreenModel.kidState.observe(this, Observer {
            if (it != null) {
                loadKid(it)
            }
        })
    }

    private fun updatePurchases() {
        // The redraw is skipped while loading or before purchase data exists, so the buttons keep
        // their previous state. For example, a SKU update that arrives mid-load changes nothing
        // until a later emission.
        if (!purchaseModel.loading() && purchaseModel.hasPurchaseData()) {
            purchase_in_app.setPurchased(if (purchaseModel.hasLocal(null)) PurchaseButtonView.PurchasedButtonState.PurchasedState else PurchaseButtonView.PurchasedButtonState.BuyState)
            purchase_subs.setPurchased(if (purchaseModel.hasRemote(null)) PurchaseButtonView.PurchasedButtonState.PurchasedState else PurchaseButtonView.PurchasedButtonState.BuyState)


            purchaseModel.skuDetailsState.getValue()?.forEach {
                // Each SKU detail is mapped to a product by its sku string, and its price goes
                // into that product's price label. Both labels use the same string format.
                when (KidPurchase.apply(it.sku)) {
                    KidPurchase.LocalPurchase -> purchase_local_price.text = getString(R.string.single_purchase_and_price, it.price)
                    KidPurchase.RemoteForeverPurchase -> purchase_remote_price.text = getString(R.string.single_purchase_and_price, it.price)
                }
            }
        }
    }

    private fun loadKid(kid: Kid) {
        val themeColor = resources.getThemeColor(kid)
        purchase_in_app.setColor(kid.color)
        purchase_subs.setColor(kid.color)

        // The status bar colour is only set on Lollipop and newer, and the flag lets the window
        // draw the bar background in themeColor.
        if (Akme.upperOrEqualToLollipop()) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = themeColor
            }
        }

        toolbar.setBackgroundColor(themeColor)

    }

    private fun showLoading() {
        purchase_progress_bar.visible()
        purchase_content.gone()
        purchase_message.gone()
    }

    private fun showData() {
        purchase_progress_bar.gone()
        purchase_content.visible()
        purchase_message.gone()
    }

    // The error view has a reload button that re-runs updatePurchaseAndDetails, which drives
    // viewState again through loading toward content or error.
    private fun showError() {
        purchase_progress_bar.gone()
        purchase_content.gone()
        purchase_message.visible()
        purchase_message.setMessage(getString(R.string.message_error_unknown))
        purchase_message.setButtonLabel(getString(R.string.reload))
        purchase_message.setOnClickListener { purchaseModel.updatePurchaseAndDetails() }
    }
}
