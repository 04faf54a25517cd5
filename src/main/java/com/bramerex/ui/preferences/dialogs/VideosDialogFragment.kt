/*
 * Shows a bottom-sheet dialog for managing the user's video list: adding local files through the
 * system document picker or online videos through a child dialog, renaming, and deleting. Each
 * change goes through either the repository model or the dialog view model as an IO program. Each
 * is followed by a LoadVideosCommand, and the view model publishes the results as LiveData. Two
 * observers turn that LiveData into one of three screens: loading, the list, or an error message
 * with a retry or configure button. Both ways of closing the sheet, hiding it or pressing back,
 * ask a hosting WizardActivity to reload its step 6.
 */
package com.bramerex.ui.preferences.dialogs

import akme.behavior
import akme.changeNameVideo
import akme.checkStoredPermission
import akme.addReloadUi
import akme.addVideo
import akme.multiplesUris
import akme.getName
import akme.gone
import akme.isShowAdsAlways
import akme.launchStorageActivityPermission
import akme.openPreferencesManageVideosDialog
import akme.removeVideo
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

import androidx.annotation.ColorInt
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import arrow.effects.extensions.io.monad.binding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.VideoDialogModel
import com.bramerex.actors.preferences.VideoDialogModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands.DeleteVideoCommand
import com.bramerex.models.Commands.LoadVideosCommand
import com.bramerex.models.Commands.SaveLocalVideoCommand
import com.bramerex.models.Commands.SaveUrlOnlineVideoCommand
import com.bramerex.models.Commands.UpdateNameVideoCommand
import com.bramerex.models.Notifications.DefaultFailedNotification
import com.bramerex.models.ReloadUi.VideosReloadUi
import com.bramerex.models.StorageVideo.LocalStorageVideo
import com.bramerex.models.Video
import com.bramerex.models.ViewItemState.FailedViewState
import com.bramerex.models.ViewItemState.SuccessViewState
import com.bramerex.models.ViewItemState.WaitingViewState
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.decorations.DividerDecoration
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.preferences.adapters.VideosAdapter
import com.bramerex.ui.wizard.WizardActivity

/**
 * Also implements VideosDialogListener, so OnlineVideosDialog can call saveBigBuckBunny on it
 * through the target-fragment link set when the add-online button is tapped.
 */
class VideosDialogFragment : BottomSheetDialogFragment(), VideosDialogListener {

    /**
     * Dragging the sheet fully down counts as closing. It tells a WizardActivity host to reload
     * step 6 and then dismisses the fragment, because a hidden sheet would otherwise stay
     * attached.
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
     * Null when there is no activity yet, so every analytics call below is null-safe and silently
     * skipped in that case.
     */
    private val firebaseAnalytics by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * The same service instance feeds both the view model factory and repositoryModel, so writes
     * through one and reloads through the other use one repository.
     */
    private val repositoryService: RepositoryService = RepositoryService()
    internal val videoDialogModel: VideoDialogModel by lazy {
        ViewModelProviders.of(this, VideoDialogModelFactory(repositoryService, AlbumService())).get(VideoDialogModel::class.java)
    }
    internal val repositoryModel = RepositoryStatelessModel(repositoryService)
    /**
     * Inflated with no parent; it only gets its sheet container once setContentView runs in
     * setupDialog.
     */
    private val contentView: View by lazy {
        View.inflate(context, R.layout.videos_dialog_fragment, null)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setContentView(contentView)
        firebaseAnalytics?.openPreferencesManageVideosDialog()

        // The premium flag is read, but the ads container is hidden in every case.
        if (activity?.isShowAdsAlways() == false) {
            arguments?.getBoolean("isPremium", false)
        }

        // Runs unconditionally, after the premium check above.
        contentView.findViewById<LinearLayout>(R.id.videos_dialog_ads)?.gone()

        // Bundle.getInt returns 0 when the key is absent, so 0 means "no custom colour". A colour
        // passed as exactly 0 is therefore ignored as well.
        arguments?.getInt(colorKey)?.takeIf { it != 0 }?.let {
            contentView.findViewById<LinearLayout>(R.id.videos_dialog_title_content)?.setBackgroundColor(it)
            contentView.findViewById<MessageView>(R.id.videos_dialog_message)?.setButtonColor(it)
        }

        // Only ACTION_DOWN triggers the reload, so one back press reloads once rather than on both
        // down and up.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                (activity as? WizardActivity)?.reloadStep6()
            }
            // Returning false leaves the key unconsumed, so the dialog still handles back normally
            // and closes.
            false
        }

        // Observers are attached before the LoadVideosCommand below is sent, so the state changes
        // it causes reach the UI.
        observeModel()

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.videos_dialog_recycler)
        recyclerView.addItemDecoration(DividerDecoration(contentView.context))

        // The online dialog reports back through the target fragment, which must be this instance
        // so it can call saveBigBuckBunny.
        contentView.findViewById<ImageView>(R.id.videos_dialog_add_online).setOnClickListener {
            fragmentManager?.let {
                OnlineVideosDialog().apply {
                    setTargetFragment(this@VideosDialogFragment, 0)
                }.show(it, "dialog")
            }
        }

        // ACTION_OPEN_DOCUMENT with multiple selection allowed; the result arrives in
        // onActivityResult under localVideoRequestCode.
        contentView.findViewById<ImageView>(R.id.videos_dialog_add).setOnClickListener {
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                type = "video/*"
                startActivityForResult(Intent.createChooser(this, "Choose a file"), localVideoRequestCode)
            }
        }

        // The parent view exists only after setContentView above, so this lookup has to stay below
        // it.
        val bottomSheetBehavior: BottomSheetBehavior<View>? = (contentView.parent as? View)?.behavior()
        bottomSheetBehavior?.let {
            it.peekHeight = resources.getDimensionPixelSize(R.dimen.app_dialog_peek_size)
            it.setBottomSheetCallback(bottomSheetBehaviorCallback)
        }

        // Initial load. A failure is turned into a DefaultFailedNotification on the view model
        // instead of being dropped.
        videoDialogModel.send(LoadVideosCommand())
                .unsafeRunAsyncWithException { videoDialogModel.notification(DefaultFailedNotification(it)) }
    }

    private fun observeModel() {
        // Null or empty lists are ignored, so the adapter keeps its last list. The empty case is
        // shown through viewState instead.
        videoDialogModel.videosState.observe(this, Observer { videos ->
            if (videos != null && videos.isNotEmpty()) {
                loadVideos(videos)
            }
        })

        // Maps the view model's state to exactly one of the three screens.
        videoDialogModel.viewState.observe(this, Observer { viewState ->
            when (val state = viewState?.state) {
                WaitingViewState -> showLoading()
                is SuccessViewState -> {
                    if (state.empty) {
                        showError(VideoError.EmptyError)
                    } else {
                        showData()
                    }
                }
                is FailedViewState -> {
                    // A failure with storage permission granted is shown as unknown. A failure
                    // without it offers the permission screen instead.
                    if (activity?.checkStoredPermission() == true) showError(VideoError.UnknownError)
                    else showError(VideoError.MissingPermissionError)
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clears the target-fragment link once state has been saved.
        setTargetFragment(null, -1)
    }

    /**
     * Only handles the document picker's result; a cancelled pick or missing data does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (localVideoRequestCode == requestCode && resultCode == Activity.RESULT_OK && data != null) {
            // An empty selection skips saving, permission grants and the reload marker.
            data.multiplesUris.takeIf { it.isNotEmpty() }?.run {
                // Each URI is paired with its display name from the content resolver. The name is
                // null if there is no context.
                val listAndroidPickUris = this.map { Pair(context?.contentResolver?.getName(it), it) }

                firebaseAnalytics?.addVideo(LocalStorageVideo)

                // Keeps only the read/write grant bits from the result flags, the ones
                // takePersistableUriPermission accepts.
                val takeFlags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Persisting the grants lets the saved URIs be opened again after this dialog and
                // process are gone.
                this.forEach { context?.contentResolver?.takePersistableUriPermission(it, takeFlags) }

                // Marks the videos UI as needing a reload elsewhere; the same marker follows every
                // add, rename and delete here.
                context?.addReloadUi(VideosReloadUi)

                // The binding block runs its steps in order, so the list is reloaded only after
                // the save completes; a failure is only logged.
                binding {
                    !repositoryModel.send(SaveLocalVideoCommand(listAndroidPickUris))
                    !videoDialogModel.send(LoadVideosCommand())
                }.unsafeRunAsyncWithLog()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads on return from the permission request whatever the grant results were. The view
        // state then shows whether access is now available.
        if (requestCode == reloadPermissionRequestCode) videoDialogModel.send(LoadVideosCommand()).unsafeRunAsyncWithLog()
    }

    /**
     * Saves a fixed online video, titled from resources, through the repository, then reloads the
     * list.
     */
    override fun saveBigBuckBunny() {
        context?.addReloadUi(VideosReloadUi)
        binding {
            !repositoryModel.send(SaveUrlOnlineVideoCommand(
                    getString(R.string.preferences_big_buck_title),
                    "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v")
            )
            !videoDialogModel.send(LoadVideosCommand())
        }.unsafeRunAsyncWithLog()
    }

    /**
     * Called on every non-empty list emission and builds a fresh adapter each time instead of
     * updating the old one.
     */
    private fun loadVideos(it: List<Video>) {
        // The first lambda handles rename, the second handles delete; both get the tapped video.
        val videosAdapter = VideosAdapter(it, { video ->
            fragmentManager?.let {
                // The current name is passed under "key_name" so the edit dialog can prefill it.
                EditTextDialog().apply {
                    val bundle = Bundle()
                    bundle.putString("key_name", video.name)
                    arguments = bundle
                    // Runs with the name the edit dialog returns; rename is written through
                    // repositoryModel and then the list is reloaded.
                    onDismiss = { name ->
                        firebaseAnalytics?.changeNameVideo(video.storageType)

                        binding {
                            !repositoryModel.send(UpdateNameVideoCommand(video.id, name))
                            !videoDialogModel.send(LoadVideosCommand())
                        }.unsafeRunAsyncWithLog()

                        this@VideosDialogFragment.context?.addReloadUi(VideosReloadUi)
                    }
                }.show(it, "dialog")
            }
        }, {
            firebaseAnalytics?.removeVideo(it.storageType)

            binding {
                // Delete goes through the view model, not repositoryModel, but is still followed
                // by a reload.
                !videoDialogModel.send(DeleteVideoCommand(it))
                !videoDialogModel.send(LoadVideosCommand())
            }.unsafeRunAsyncWithLog()

            context?.addReloadUi(VideosReloadUi)
        })

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.videos_dialog_recycler)
        recyclerView?.adapter = videosAdapter
    }

    /**
     * The three show methods each make exactly one of progress bar, list and message visible.
     */
    private fun showLoading() {
        contentView.findViewById<ProgressBar>(R.id.videos_dialog_progress_bar)?.visible()
        contentView.findViewById<RecyclerView>(R.id.videos_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.videos_dialog_message)?.gone()
    }

    private fun showData() {
        contentView.findViewById<ProgressBar>(R.id.videos_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.videos_dialog_recycler)?.visible()
        contentView.findViewById<MessageView>(R.id.videos_dialog_message)?.gone()
    }

    /**
     * Rebuilds the message, button label and click action on every call, replacing the previous
     * listener.
     */
    private fun showError(error: VideoError) {
        contentView.findViewById<ProgressBar>(R.id.videos_dialog_progress_bar)?.gone()
        contentView.findViewById<RecyclerView>(R.id.videos_dialog_recycler)?.gone()
        contentView.findViewById<MessageView>(R.id.videos_dialog_message)?.apply {
            visible()
            // EmptyError and UnknownError both retry the load. MissingPermissionError opens the
            // storage permission screen, whose result comes back under
            // reloadPermissionRequestCode.
            when (error) {
                VideoError.EmptyError -> {
                    setMessage(getString(R.string.message_error_empty))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        videoDialogModel.send(LoadVideosCommand()).unsafeRunAsyncWithLog()
                    }
                }
                VideoError.MissingPermissionError -> {
                    setMessage(getString(R.string.message_error_permission_stored))
                    setButtonLabel(getString(R.string.configure))
                    setOnClickListener {
                        launchStorageActivityPermission(reloadPermissionRequestCode)
                    }
                }
                VideoError.UnknownError -> {
                    setMessage(getString(R.string.message_error_unknown))
                    setButtonLabel(getString(R.string.reload))
                    setOnClickListener {
                        videoDialogModel.send(LoadVideosCommand()).unsafeRunAsyncWithLog()
                    }
                }
            }
        }
    }

    /**
     * Private, closed set of error screens, so the when in showError covers every case.
     */
    private sealed class VideoError {
        object EmptyError: VideoError()
        object MissingPermissionError: VideoError()
        object UnknownError: VideoError()
    }

    companion object {
        const val colorKey = "colorKey"
        /**
         * Distinct codes keep the picker result and the permission result apart in their
         * callbacks.
         */
        const val localVideoRequestCode = 1000
        const val reloadPermissionRequestCode = 1001

        /**
         * A null colour leaves colorKey unset, so setupDialog keeps the layout's default colours.
         */
        fun newInstance(isPremium: Boolean, @ColorInt color: Int? = null): VideosDialogFragment =
                VideosDialogFragment().apply {
                    Bundle().apply {
                        putBoolean("isPremium", isPremium)
                        if (color != null) putInt(colorKey, color)
                    }.also {
                        arguments = it
                    }
                }
    }
}
