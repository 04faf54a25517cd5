/*
 * Shows a kid's photo albums in a list and opens the photo editor for the one tapped, then reloads
 * the list when the editor returns. onCreate starts billing, refreshes the purchase state,
 * subscribes to the three LiveData streams of PhotosEditorModel, and only then sends the load-kid
 * and load-photos commands. viewState decides which one of the progress bar, the recycler or the
 * message view is visible. kidState themes the toolbar and status bar, and photosState fills the
 * recycler. Every reload, from a message button or from the editor's return, goes back through
 * LoadPhotosCommand.
 */
package com.bramerex.ui.photoeditor

import akme.Akme
import akme.checkStoredPermission
import akme.getMonsterDrawableId
import akme.getPremCode
import akme.getThemeColor
import akme.gone
import akme.initializeAds
import akme.isShowAdsAlways
import akme.openPhotoEditorList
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
import com.bramerex.actors.preferences.PhotosEditorModel
import com.bramerex.actors.preferences.PhotosEditorModelFactory
import com.bramerex.actors.purchase.PurchaseModel
import com.bramerex.actors.purchase.PurchaseModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.GalleryError
import com.bramerex.models.Kid
import com.bramerex.models.Notifications
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.ViewItemState
import com.bramerex.services.AlbumService
import com.bramerex.services.BillingService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.photoeditor.adapters.PhotoEditorAdapter

import kotlinx.android.synthetic.main.photo_editor_list_activity.*

class KidsPhotoEditorListActivity : AppCompatActivity() {

    // The listener refreshes purchaseModel whenever the billing client reports updated purchases.
    // It can name purchaseModel because that property is lazy and is resolved only when the
    // callback runs.
    private val billingService = object : BillingService(object : BillingService.BillingListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseModel.updatePurchase()
        }
    }) {
        // A getter, so the service always reads this activity instance rather than a value
        // captured at construction.
        override val activity: Activity get() = this@KidsPhotoEditorListActivity
    }

    // Lazy, so the ViewModel is requested only once the activity exists. The factory is used only
    // when the provider has no stored PurchaseModel for this activity yet.
    private val purchaseModel: PurchaseModel by lazy {
        ViewModelProviders.of(this, PurchaseModelFactory(billingService)).get(PurchaseModel::class.java)
    }

    // The factory hands fresh AlbumService and RepositoryService instances to the model, but only
    // when the provider creates the model for the first time.
    private val photosEditorModel: PhotosEditorModel by lazy {
        ViewModelProviders
                .of(this, PhotosEditorModelFactory(AlbumService(), RepositoryService()))
                .get(PhotosEditorModel::class.java)
    }

    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photo_editor_list_activity)

        initializeAds()

        billingService.startConnection(this)

        firebaseAnalytics?.openPhotoEditorList()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs after startConnection has been called on the billing service.
        purchaseModel.updatePurchase()

        // Observers are registered before any command is sent, so the first states the commands
        // produce reach the UI.
        observeModel()

        // Inside the Arrow IO binding, each `!` runs its command and waits for it. The kid loads
        // before the photos, and if the first command fails the second is skipped. Either failure
        // goes to a DefaultFailedNotification.
        binding {
            !photosEditorModel.send(Commands.LoadKidCommand)

            !photosEditorModel.send(Commands.LoadPhotosCommand())
        }.unsafeRunAsyncWithException {
            photosEditorModel.notification(Notifications.DefaultFailedNotification(it))
        }


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so the list reloads after the editor closes even when no edit
        // was saved.
        when (requestCode) {

            // Failures here go only to the logging runner, not to a DefaultFailedNotification as
            // in the other reloads.
            editPhotoRequest -> photosEditorModel.send(Commands.LoadPhotosCommand()).unsafeRunAsyncWithLog()
        }

    }

    private fun observeModel() {
        photosEditorModel.photosState.observe(this, Observer { optionPhotos ->


            if (optionPhotos != null && optionPhotos.isNotEmpty()) {
                loadPhotos(optionPhotos)
            }

        })

        photosEditorModel.viewState.observe(this, Observer {

            val state = it?.state

            // WaitingViewState is compared by equality, while the other states are matched by
            // type. A null state changes nothing on screen.
            if (state == ViewItemState.WaitingViewState) {
                showLoading()
            } else if (state is ViewItemState.SuccessViewState) {

                if (state.empty) {
                    showError(GalleryError.EmptyError)
                } else {
                    showData()
                }

            } else if (state is ViewItemState.FailedViewState) {

                // A failed load shows the unknown error when storage permission is granted, and
                // the permission message when it is not.
                if (checkStoredPermission()) {
                    showError(GalleryError.UnknownError)
                } else {
                    showError(GalleryError.MissingPermissionError)
                }


            }

        })

        photosEditorModel.kidState.observe(this, Observer { kid ->

            if (kid != null) {
                loadKid(kid)
            }

        })

    }

    private fun loadKid(kid: Kid) {

        val themeColor = resources.getThemeColor(kid)

        // The status bar colour only applies from API 21, and it also needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Akme.upperOrEqualToLollipop()) {
            window.run {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = themeColor
            }
        }


        toolbar_root.setBackgroundColor(themeColor)

        toolbar_monster.setImageResource(resources.getMonsterDrawableId(kid))

        photos_editor_message.setButtonColor(themeColor)

    }

    private fun loadPhotos(photos: List<PhotoAlbum>) {


        // A new adapter is built for each emitted list. The click lambda ignores its second
        // argument.
        photos_editor_recycler.adapter = PhotoEditorAdapter(photos) { photo, _ ->

            goToEditPhoto(photo)

        }

    }

    // Returns false whenever isShowAdsAlways() is true. Otherwise it asks purchaseModel whether
    // getPremCode() is owned, passing true.
    private fun isPremiumForAdsOnKidsZone() =
        if (isShowAdsAlways()) false else this.purchaseModel.isPremium(getPremCode(), true)



    internal fun goToEditPhoto(photo: PhotoAlbum) {
        val intent = Intent(this, KidsPhotoEditorActivity::class.java)
        intent.putExtra("keyPhoto", photo.file)
        // The result comes back to onActivityResult under editPhotoRequest.
        startActivityForResult(intent, editPhotoRequest)
    }

    // showLoading, showData and showError each leave exactly one of the three views visible.
    private fun showLoading() {
        photos_editor_progress_bar.visible()
        photos_editor_recycler.gone()
        photos_editor_message.gone()
    }

    private fun showData() {
        photos_editor_progress_bar.gone()
        photos_editor_recycler.visible()
        photos_editor_message.gone()
    }

    private fun showError(error: GalleryError) {
        photos_editor_progress_bar.gone()
        photos_editor_recycler.gone()
        photos_editor_message.visible()

        // All three branches set a message and a button label. Each click resends
        // LoadPhotosCommand and reports failures as a DefaultFailedNotification, even for the
        // "configure" button.
        if (error == GalleryError.EmptyError) {
            photos_editor_message.setMessage(getString(R.string.message_error_empty))
            photos_editor_message.setButtonLabel(getString(R.string.reload))
            photos_editor_message.setOnClickListener {
                photosEditorModel.send(Commands.LoadPhotosCommand()).unsafeRunAsyncWithException {
                    photosEditorModel.notification(Notifications.DefaultFailedNotification(it))
                }
            }
        } else if(error == GalleryError.MissingPermissionError) {
            photos_editor_message.setMessage(getString(R.string.message_error_permission_stored))
            photos_editor_message.setButtonLabel(getString(R.string.configure))
            photos_editor_message.setOnClickListener {
                photosEditorModel.send(Commands.LoadPhotosCommand()).unsafeRunAsyncWithException {
                    photosEditorModel.notification(Notifications.DefaultFailedNotification(it))
                }
            }
        } else if(error == GalleryError.UnknownError) {
            photos_editor_message.setMessage(getString(R.string.message_error_unknown))
            photos_editor_message.setButtonLabel(getString(R.string.reload))
            photos_editor_message.setOnClickListener {
                photosEditorModel.send(Commands.LoadPhotosCommand()).unsafeRunAsyncWithException {
                    photosEditorModel.notification(Notifications.DefaultFailedNotification(it))
                }
            }
        }
    }

    companion object {

        /**
         * Builds a plain explicit intent with no extras, since this activity loads its own data on
         * creation.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, KidsPhotoEditorListActivity::class.java)
        }

        /**
         * Request code sent by goToEditPhoto and matched in onActivityResult.
         */
        const val editPhotoRequest = 1000
    }

}
