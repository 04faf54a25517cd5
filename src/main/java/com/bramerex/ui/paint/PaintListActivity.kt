/*
 * Lists paint templates, always with a blank entry at the top, and opens the painting screen for
 * whichever entry is tapped. Creating a new template is gated behind an info dialog and then a PIN
 * prompt. On creation the activity starts billing, refreshes purchase state and subscribes to
 * three LiveData streams from paintModel before it sends the kid and template load commands.
 * viewState decides which of the progress bar, recycler and message view is shown. templatesState
 * rebuilds the adapter, and kidState recolours the toolbar, status bar and buttons. Coming back
 * from the new-template screen triggers a template reload.
 */
package com.bramerex.ui.paint

import akme.Akme
import akme.checkStoredPermission
import akme.gone
import akme.getMonsterDrawableId
import akme.getPremCode
import akme.getThemeColor
import akme.initializeAds
import akme.isShowAdsAlways
import akme.openPaintList
import akme.showBrameRexDialog
import akme.showPinDialog
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.effects.extensions.io.monad.binding

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.PaintModel
import com.bramerex.actors.preferences.PaintModelFactory
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.GalleryError
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.TemplatePaint
import com.bramerex.models.ViewItemState
import com.bramerex.services.AlbumService
import com.bramerex.services.BillingService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.paint.adapters.TemplatesAdapter

import kotlinx.android.synthetic.main.paint_list_activity.*

class PaintListActivity : AppCompatActivity() {

    // Anonymous BillingService whose listener pushes every purchase update into purchaseModel;
    // because purchaseModel is lazy, it is only built when the first update or onCreate touches
    // it.
    private val billingService: BillingService = object : BillingService(object : BillingService.BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseModel.updatePurchase()
        }
    }) {
        override val activity: Activity get() = this@PaintListActivity
    }

    // Scoped to this activity, so the factory is only used when no PurchaseModel already exists
    // for it; a recreated activity gets the retained instance.
    private val purchaseModel by lazy {
        ViewModelProviders.of(this, PurchaseModelFactory(billingService))
                .get(PurchaseModel::class.java)
    }

    private val paintModel by lazy {
        ViewModelProviders.of(this, PaintModelFactory(AlbumService(), RepositoryService()))
                .get(PaintModel::class.java)
    }

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paint_list_activity)
        this.initializeAds()
        // Billing is connected before updatePurchase below, so the purchase query runs against a
        // service that is already starting up.
        this.billingService.startConnection(this)
        firebaseAnalytics?.openPaintList()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        purchaseModel.updatePurchase()
        observeModel()
        registerThings()
        // Inside the IO binding each `!` waits for its command, so templates are requested only
        // after the kid load completes, and a failure in the first stops the second.
        binding {
            !paintModel.send(Commands.LoadKidCommand)
            !paintModel.send(Commands.LoadTemplatesPaintCommand)
        }.unsafeRunAsyncWithLog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reloads for any result code, including a cancelled new-template screen, so the list
        // stays in sync whatever happened there.
        if (requestCode == newTemplateRequest) {
            paintModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithLog()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun observeModel() {
        paintModel.viewState.observe(this, Observer { viewItemState ->
            when (val state = viewItemState?.state) {
                ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> if (state.empty) showError(GalleryError.EmptyError) else showData()
                is ViewItemState.FailedViewState -> if (checkStoredPermission()) showError(GalleryError.UnknownError)
                else showError(GalleryError.MissingPermissionError)
            }
        })

        // Null emissions are ignored, so the adapter and theme keep their last values.
        paintModel.templatesState.observe(this, Observer { it?.let { loadTemplates(it) } })
        paintModel.kidState.observe(this, Observer { it?.let { loadKid(it) } })
    }

    private fun registerThings() {
        paint_template_button.setOnClickListener { openNewTemplate() }
    }

    // The blank template always comes first, followed by the stored templates
    private fun loadTemplates(templatePaint: List<TemplatePaint>) {
        // Two stored templates give three items: Blank, ParentTemplate(t1), ParentTemplate(t2).
        // The adapter's second click argument is ignored.
        paint_recycler.adapter = TemplatesAdapter(
                listOf(TemplatesAdapter.Template(TemplatesAdapter.TemplateType.Blank, null)) +
                        templatePaint.map { TemplatesAdapter.Template(TemplatesAdapter.TemplateType.ParentTemplate, it) },
                { template, _ -> when {
                    // A ParentTemplate with a null templatePaint falls through to the blank
                    // painting screen rather than failing.
                    template.templateType == TemplatesAdapter.TemplateType.ParentTemplate && template.templatePaint != null ->
                        this.goToPaint(template.templatePaint)
                    else -> this.goToPaintBlank()
                } }
        )
    }

    private fun loadKid(kid: Kid) {
        val color = resources.getThemeColor(kid)
        // statusBarColor needs API 21, and the flag is required for the window to paint the status
        // bar background at all.
        if (Akme.upperOrEqualToLollipop()) {
            window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }

        toolbar_root.setBackgroundColor(color)
        toolbar_monster.setImageResource(resources.getMonsterDrawableId(kid))
        // Every coloured element uses the same kid colour, so the whole screen matches the
        // selected kid's theme.
        paint_message.setButtonColor(color)
        paint_template_button.apply {
            backgroundTintList = ColorStateList.valueOf(color)
            rippleColor = color
        }
    }

    internal fun goToPaintBlank() {
        startActivity(PaintActivity.getIntent(this))
    }

    internal fun goToPaint(templatePaint: TemplatePaint) {
        startActivity(PaintActivity.getIntent(this)
                .apply {
                    // Hands the template's data and its type id to PaintActivity as string-keyed
                    // extras.
                    putExtra("backgroundDataKey", templatePaint.data)
                    putExtra("backgroundTypeKey", templatePaint.templateType.id)
                })
    }

    internal fun goToNewTemplate() {
        // The request code here is the one onActivityResult checks before reloading.
        startActivityForResult(NewTemplateActivity.getIntent(this), newTemplateRequest)
    }

    private fun openNewTemplate() {
        // Non-premium users see the same message with the required-ads text appended after a
        // space.
        val message = if (isPremiumForAdsOnKidsZone()) {
            getString(R.string.template_message)
        } else {
            "${getString(R.string.template_message)} ${getString(R.string.required_ads)}"
        }

        // Falls back to colour 0 when kidState has not emitted yet, for example if the button is
        // tapped before the kid has loaded.
        val color = paintModel.kidState.getValue()?.color ?: 0
        // The PIN dialog opens only from the positive button, and the new-template screen opens
        // only from the PIN dialog's callback.
        this.showBrameRexDialog(
                title = getString(R.string.template_title),
                message = message,
                color = color,
                okLabel = getString(R.string.pin),
                onPositiveAction = { this.showPinDialog { goToNewTemplate() } }
        )
    }

    private fun showLoading() {
        paint_progress_bar.visible()
        paint_recycler.gone()
        paint_message.gone()
    }

    private fun showData() {
        paint_progress_bar.gone()
        paint_recycler.visible()
        paint_message.gone()
    }

    // The views are hidden or shown first, then the message text, button label and click action
    // are chosen for the specific error.
    private fun showError(error: GalleryError) {
        paint_progress_bar.gone()
        paint_recycler.gone()
        paint_message.visible()

        when (error) {
            GalleryError.EmptyError -> paint_message.apply {
                setMessage(this@PaintListActivity.getString(R.string.message_error_empty))
                setButtonLabel(this@PaintListActivity.getString(R.string.reload))
                setOnClickListener {
                    // Retrying resends the templates command, and any failure is turned into a
                    // DefaultFailedNotification on paintModel instead of being thrown.
                    paintModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
                        paintModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
            // The button label differs, but the click action is the same template reload used by
            // the other two branches.
            GalleryError.MissingPermissionError -> paint_message.apply {
                setMessage(this@PaintListActivity.getString(R.string.message_error_permission_stored))
                setButtonLabel(this@PaintListActivity.getString(R.string.configure))
                setOnClickListener {
                    paintModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
                        paintModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
            GalleryError.UnknownError -> paint_message.apply {
                setMessage(this@PaintListActivity.getString(R.string.message_error_unknown))
                setButtonLabel(this@PaintListActivity.getString(R.string.reload))
                setOnClickListener {
                    paintModel.send(Commands.LoadTemplatesPaintCommand).unsafeRunAsyncWithException {
                        paintModel.notification(Notifications.DefaultFailedNotification(it))
                    }
                }
            }
        }
    }

    // When isShowAdsAlways() is true the user is treated as non-premium whatever the purchase
    // state; otherwise purchaseModel decides using the code from getPremCode().
    private fun isPremiumForAdsOnKidsZone() = when {
        isShowAdsAlways() -> false
        else -> purchaseModel.isPremium(getPremCode(), true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private class OpenTemplateAction(val openTemplate: (TemplatesAdapter.Template) -> Unit,
                                     val template: TemplatesAdapter.Template) : () -> Unit {
        override fun invoke() {
            openTemplate(template)
        }
    }

    companion object {
        /**
         * Shared by goToNewTemplate and onActivityResult to recognise the result coming back from
         * NewTemplateActivity.
         */
        const val newTemplateRequest = 1000

        fun getIntent(context: Context) = Intent(context, PaintListActivity::class.java)
    }
}
