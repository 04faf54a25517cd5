/*
 * Shows the user's stored photos in a bottom sheet and lets them add new ones or delete existing
 * ones through GalleryDialogModel. setupDialog does all the wiring: it inflates the content,
 * applies an optional accent color, observes the model's photo list and view state, and sends the
 * first LoadPhotosCommand. Images picked in the system document picker come back through
 * onActivityResult and are sent as input streams in a SavePhotoCommand. Deletes come from the
 * adapter callback. The view state decides which of the progress bar, list or message panel is
 * visible, and the message button either retries loading or opens the storage permission screen.
 */
package com.bramerex.ui.preferences.dialogs

import akme.addPhoto
import akme.addReloadUi
import akme.behavior
import akme.checkStoredPermission
import akme.multiplesUris
import akme.gone
import akme.launchStorageActivityPermission
import akme.openPreferencesManagePhotosDialog
import akme.removePhoto
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.visible
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.GalleryDialogModel
import com.bramerex.actors.preferences.GalleryDialogModelFactory
import com.bramerex.models.Commands.DeletePhotoCommand
import com.bramerex.models.Commands.LoadPhotosCommand
import com.bramerex.models.Commands.SavePhotoCommand
import com.bramerex.models.GalleryError
import com.bramerex.models.Notifications.DefaultFailedNotification
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.ReloadUi.PhotosReloadUi
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.adapters.GalleryAdapter
import com.bramerex.ui.wizard.WizardActivity

class GalleryDialogFragment : BottomSheetDialogFragment() {

    companion object {

        /**
         * The picker result is matched by pickPhotosRequestCode. reloadPermissionRequestCode is
         * used both when returning from the storage permission screen and for runtime permission
         * results, and either path triggers a reload.
         */
        const val pickPhotosRequestCode = 1_000
        const val reloadPermissionRequestCode = 1_001
        const val colorKey = "colorKey"

        /**
         * The color is put into the arguments only when it is non-null. setupDialog then treats a
         * missing key and a value of 0 the same way, because Bundle.getInt returns 0 for an absent
         * key.
         */
        fun newInstance(isPremium: Boolean, color: Int? = null): GalleryDialogFragment =
            GalleryDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isPremium", isPremium)
                    color?.let { putInt(colorKey, it) }
                }
            }

    }

    /**
     * When the sheet is dragged fully hidden, the hosting wizard is told to reload step 6 before
     * the fragment dismisses itself, so an invisible dialog is not left attached.
     */
    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                (activity as? WizardActivity)?.reloadStep6()
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

    }

    /**
     * Resolved on first use. It stays null if no activity was attached at that moment.
     */
    private val firebaseAnalytics by lazy { activity?.let(FirebaseAnalytics::getInstance) }

    /**
     * Built on first access through the factory and scoped to this fragment, so the observers and
     * all the send calls share one model instance.
     */
    private val galleryDialogModel: GalleryDialogModel by lazy {
        ViewModelProviders.of(this, GalleryDialogModelFactory(RepositoryService(), AlbumService()))[GalleryDialogModel::class.java]
    }

    /**
     * Inflated once with no parent and reused by setupDialog and the show helpers. setContentView
     * is what attaches it to the dialog.
     */
    private val contentView by lazy {
        View.inflate(context, R.layout.gallery_dialog_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)
        firebaseAnalytics?.openPreferencesManagePhotosDialog()
        arguments?.getBoolean("isPremium", false)
        contentView.findViewById<LinearLayout>(R.id.gallery_dialog_ads)?.gone()
        // Style
        arguments?.getInt(colorKey)?.let {
            // A value of 0 means no color was passed, so the default styling is kept.
            if (it != 0) {
                contentView.findViewById<LinearLayout>(R.id.gallery_dialog_title_content)?.setBackgroundColor(it)
                contentView.findViewById<MessageView>(R.id.gallery_dialog_message)?.setButtonColor(it)
            }
        }
        // On back button(on wizard)
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // Only ACTION_DOWN triggers the reload, so one back press gives one reloadStep6
                // call instead of two.
                KeyEvent.KEYCODE_BACK -> if (event.action == KeyEvent.ACTION_DOWN) (activity as? WizardActivity)?.reloadStep6()
            }
            // Returning false leaves the back key to the dialog's normal handling, so it still
            // dismisses.
            false
        }
        // Methods and landing behaviors!
        (galleryDialogModel.photosState).observe(this, Observer<List<PhotoAlbum>> { it?.let { if (it.isNotEmpty()) loadPhotos(it) } })
        (galleryDialogModel.viewState).observe(this, Observer<ViewState> {
            // On failure, a missing storage permission is reported as MissingPermissionError and
            // any other failure as UnknownError. With no activity attached, MissingPermissionError
            // is assumed.
            when (val state = it?.state) {
                ViewItemState.WaitingViewState -> showLoading()
                is ViewItemState.SuccessViewState -> if (state.empty) showError(GalleryError.EmptyError) else showData()
                is ViewItemState.FailedViewState -> activity?.let { activity ->
                    showError(if (activity.checkStoredPermission()) GalleryError.UnknownError else GalleryError.MissingPermissionError)
                } ?: showError(GalleryError.MissingPermissionError)
            }
        })
        // Actions
        contentView.findViewById<ImageView>(R.id.gallery_dialog_add).setOnClickListener {
            // ACTION_OPEN_DOCUMENT with the openable category and EXTRA_ALLOW_MULTIPLE lets the
            // user choose several images. The result returns to onActivityResult under
            // pickPhotosRequestCode.
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                type = "image/*"
            }.also {
                startActivityForResult(Intent.createChooser(it, "Choose a file"), pickPhotosRequestCode)
            }
        }
        //Event behaviors
        (contentView.parent as? View)?.behavior()?.run {
            peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            setBottomSheetCallback(bottomSheetBehaviorCallback)
        }
        // Start!
        galleryDialogModel.send(LoadPhotosCommand()).unsafeRunAsyncWithException {
            galleryDialogModel.notification(DefaultFailedNotification(it))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        setTargetFragment(null, -1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only successful picks that carry data are handled. A canceled picker does nothing.
            requestCode == pickPhotosRequestCode && resultCode == Activity.RESULT_OK && data != null -> data.multiplesUris.let {
                if (it.isNotEmpty()) {
                    // A URI that fails to open is dropped silently, so streams can hold fewer
                    // entries than the URIs picked. For example, 3 URIs with one unreadable give 2
                    // streams.
                    val streams = it.mapNotNull { try {
                        activity?.contentResolver?.openInputStream(it)
                    } catch (t: Throwable) { null } }
                    firebaseAnalytics?.addPhoto()
                    // Keeps only the read and write grant bits from the returned flags, since
                    // these are the flags takePersistableUriPermission accepts. The persistable
                    // grant is taken only for the first URI.
                    val flag = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    context?.contentResolver?.takePersistableUriPermission(it.first(), flag)
                    context?.addReloadUi(PhotosReloadUi)
                    galleryDialogModel.send(SavePhotoCommand(inputStream = streams)).unsafeRunAsyncWithLog()

                }
            }
            // Any return from the storage permission screen reloads the photos, whatever the
            // result code.
            requestCode == reloadPermissionRequestCode -> {
                galleryDialogModel.send(LoadPhotosCommand()).unsafeRunAsyncWithLog()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when{
            requestCode == reloadPermissionRequestCode -> {
                galleryDialogModel.send(LoadPhotosCommand()).unsafeRunAsyncWithLog()
            }
        }
    }

    /**
     * A new adapter is built each time the observed list changes. Its delete callback sends
     * DeletePhotoCommand and flags the photos for reload, and the refreshed list arrives again
     * through photosState.
     */
    private fun loadPhotos(photos: List<PhotoAlbum>) {
        contentView.findViewById<RecyclerView>(R.id.gallery_dialog_recycler)?.apply {
            adapter = GalleryAdapter(photos, {
                firebaseAnalytics?.removePhoto()
                galleryDialogModel.send(DeletePhotoCommand(photoAlbum = it)).unsafeRunAsyncWithLog()
                this@GalleryDialogFragment.context?.addReloadUi(PhotosReloadUi)
            })
        }
    }

    /**
     * showLoading, showData and showError each leave exactly one of the progress bar, list and
     * message panel visible.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.gallery_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.gallery_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.gallery_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.gallery_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.gallery_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.gallery_dialog_message)?.gone()
    }

    private fun showError(error: GalleryError) {
        contentView.findViewById<ProgressBar>(R.id.gallery_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.gallery_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.gallery_dialog_message)?.run {
            visible()
            // EmptyError and UnknownError give a reload button that resends LoadPhotosCommand.
            // MissingPermissionError opens the storage permission screen, and on return
            // reloadPermissionRequestCode leads back to a load.
            when (error) {
                GalleryError.EmptyError -> {
                    setMessage(getString(R.string.message_error_empty))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        galleryDialogModel.send(LoadPhotosCommand()).unsafeRunAsyncWithException {
                            galleryDialogModel.notification(DefaultFailedNotification(it))
                        }
                    }
                }
                GalleryError.MissingPermissionError -> {
                    setMessage(getString(R.string.message_error_permission_stored))
                    setButtonLabel(getString(R.string.configure))
                    setOnClickListener {
                        launchStorageActivityPermission(reloadPermissionRequestCode)
                    }
                }
                GalleryError.UnknownError -> {
                    setMessage(getString(R.string.message_error_unknown))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        galleryDialogModel.send(LoadPhotosCommand()).unsafeRunAsyncWithException {
                            galleryDialogModel.notification(DefaultFailedNotification(it))
                        }
                    }
                }
            }
        }
    }

}
