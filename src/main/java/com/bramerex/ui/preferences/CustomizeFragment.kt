/*
 * Builds the customize settings screen for the kid profile and keeps it in step with stored
 * preferences and the kid record. onViewCreated wires the rows: some open dialog fragments that
 * target this fragment, and checkboxes read and write preferences through activity extension
 * functions. It then sends LoadKidCommand, and each kid emitted on kidState reaches loadKid.
 * Picking an avatar is a chain: permission check, image chooser, optional storage permission,
 * square crop, then the saved path. onActivityResult and onRequestPermissionsResult pass the
 * pending image between them through cropImageUri.
 */
package com.bramerex.ui.preferences

import akme.*

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.preferences.CustomizeModel
import com.bramerex.actors.preferences.CustomizeModelFactory
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.ReloadUi
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.CardPreferenceView
import com.bramerex.ui.commons.widgets.CheckBoxPreferenceView
import com.bramerex.ui.commons.widgets.SimplePreferenceView
import com.bramerex.ui.preferences.dialogs.GalleryDialogFragment
import com.bramerex.ui.preferences.dialogs.KidInfoDialogFragment
import com.bramerex.ui.preferences.dialogs.TemplatePaintDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosAppsDialogFragment
import com.bramerex.ui.preferences.dialogs.VideosDialogFragment
import com.theartofdev.edmodo.cropper.CropImage

class CustomizeFragment : Fragment(), CustomizeListener {

    /**
     * Holds the picked image while read-storage permission is requested, so
     * onRequestPermissionsResult can start the crop once permission is granted.
     */
    private var cropImageUri: Uri? = null

    /**
     * One service instance backs both the stateless repository model and the CustomizeModel
     * factory.
     */
    private val repositoryService = RepositoryService()

    private val repositoryModel = RepositoryStatelessModel(repositoryService)

    /**
     * Scoped to this fragment by ViewModelProviders.of(this), so it is created on first access in
     * onViewCreated and survives configuration changes.
     */
    private val customizeModel: CustomizeModel by lazy {
        ViewModelProviders.of(this, CustomizeModelFactory(repositoryService))
                .get(CustomizeModel::class.java)
    }

    /**
     * If first read while no activity is attached, lazy caches null and every analytics call
     * through it is skipped for this fragment's lifetime.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.customize_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics?.openPreferencesCustomize()

        // Elvis binds tighter than &&, so this is isShowAdsAlways()==false && (argument or false).
        // With no activity the left side is null==false, false, so isPremium is false whatever the
        // argument holds.
        val isPremium = activity?.isShowAdsAlways() == false && arguments?.getBoolean("isPremium", false) ?: false

        // The ads container is hidden unconditionally, whatever isPremium is.
        requireView().findViewById<LinearLayout>(R.id.customize_ads).gone()

        // Bound to viewLifecycleOwner so the observer goes away with the view, and null states are
        // ignored.
        customizeModel.kidState.observe(viewLifecycleOwner, Observer { it?.let { loadKid(it) } })

        requireView().findViewById<CardPreferenceView>(R.id.kid_info_card).setOnClickListener {
            fragmentManager?.apply {
                val kidFragment = KidInfoDialogFragment.newInstance(isPremium)
                // Request code 0 is never checked in onActivityResult; the target only lets the
                // dialog reach this fragment.
                kidFragment.setTargetFragment(this@CustomizeFragment, 0)
                kidFragment.show(this, null)
            }
        }

        requireView().findViewById<TextView>(R.id.kid_image_info_configure_action).setOnClickListener {
            activity?.let {
                // With camera permission the chooser opens at once; otherwise the chooser starts
                // from onRequestPermissionsResult after a grant. The screens reload flag is added
                // whether or not an image is finally chosen.
                if (it.checkCameraPermission()) {
                    startPickImageChooser()
                } else {
                    launchCameraPermissions(REQUEST_READ_CAMERA)
                }
                it.addReloadUi(ReloadUi.ScreensReloadUi)
            }

        }

        requireView().findViewById<TextView>(R.id.kid_image_info_delete_action).setOnClickListener {
            activity?.removeKidAvatar()
            // After removal the stored avatar is gone, so loadKidAvatar hides the image view.
            loadKidAvatar()
            activity?.addReloadUi(ReloadUi.ScreensReloadUi)
        }

        requireView().findViewById<SimplePreferenceView>(R.id.manage_photos).setOnClickListener {
            fragmentManager?.let { manager ->
                GalleryDialogFragment.newInstance(isPremium)
                        .apply {
                            setTargetFragment(this@CustomizeFragment, 0)
                            show(manager, null)
                        }
            }
        }

        requireView().findViewById<SimplePreferenceView>(R.id.manage_videos).setOnClickListener {
            fragmentManager?.let { manager ->
                VideosDialogFragment.newInstance(isPremium)
                        .apply {
                            setTargetFragment(this@CustomizeFragment, 0)
                            show(manager, null)
                        }
            }
        }


        requireView().findViewById<SimplePreferenceView>(R.id.external_app).setOnClickListener {
            fragmentManager?.let { manager ->
                VideosAppsDialogFragment.newInstance(isPremium)
                        .apply {
                            setTargetFragment(this@CustomizeFragment, 0)
                            show(manager, null)
                        }
            }
        }

        // The stored value is applied before the listener is attached.
        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_paint_zoom_enabled).setChecked(activity?.isZoomEnabledOnPaintApp() == true)
        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_paint_zoom_enabled).apply {
            setOnCheckedChangeListener { _, checked -> activity?.setZoomEnabledOnPaintApp(checked) }
        }

        requireView().findViewById<CheckBoxPreferenceView>(R.id.collapse_top_menu_enabled).setChecked(activity?.isCollapsingTopMenu() == true)
        requireView().findViewById<CheckBoxPreferenceView>(R.id.collapse_top_menu_enabled).apply {
            setOnCheckedChangeListener { _, checked ->
                activity?.setCollapsingTopMenu(checked)
                // The new value is stored first, then broadcast.
                activity?.sendCollapseTopMenuChangedBroadcast(checked)
            }
        }

        requireView().findViewById<CheckBoxPreferenceView>(R.id.google_play_allowed).setChecked(activity?.isGooglePlayAllowed() == true)
        requireView().findViewById<CheckBoxPreferenceView>(R.id.google_play_allowed).apply {
            setOnCheckedChangeListener { _, checked ->
                activity?.setGooglePlayAllowed(checked)
                activity?.sendGooglePlayAllowedBroadcast(checked)
            }
        }

        requireView().findViewById<SimplePreferenceView>(R.id.manage_template).setOnClickListener {
            fragmentManager?.let { manager ->
                TemplatePaintDialogFragment.newInstance(isPremium)
                        .apply {
                            setTargetFragment(this@CustomizeFragment, 0)
                            show(manager, null)
                        }
            }
        }


        // These two read stored preferences synchronously. Kid data arrives later, when
        // LoadKidCommand makes kidState emit and the observer calls loadKid.
        loadExternalVideos()
        loadKidAvatar()

        customizeModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    private fun loadKidAvatar() {
        // The stored string is parsed as a Uri. When no avatar is stored, the chain yields null
        // and the run block hides the image.
        activity?.getKidAvatar()?.let { Uri.parse(it) }
                ?.apply {
                    requireView().findViewById<ImageView>(R.id.kid_image_avatar).visible()
                    requireView().findViewById<ImageView>(R.id.kid_image_avatar).setImageURI(this)
                } ?: run {
            requireView().findViewById<ImageView>(R.id.kid_image_avatar).gone()
        }
    }

    private fun startPickImageChooser() {
        activity?.let {
            // The camera is excluded and document pickers are included. The result returns with
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            val intent = getPickImageChooserIntent(it, title = "Select image", includeCamera = false, includeDocument = true)
            startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE)
        }
    }

    private fun startCropImage(imageUri: Uri) {
        activity?.let {
            // The crop is fixed to a 1:1 aspect and flipping is disabled. start(it, this) sends
            // the result to this fragment with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(imageUri)
                    .setAspectRatio(1, 1)
                    .setAllowFlipping(false)
                    .start(it, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The chooser result is handled only on RESULT_OK with data. Crop results are handled for
        // any result code as long as data is present.
        if (requestCode == PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            activity?.let {
                // If no uri can be read from the result, the method returns without action.
                val imageUri = getPickImageResultUri(it, data) ?: return

                val canReadImage = it.checkReadExternalStoragePermissions(imageUri)
                if (canReadImage) {
                    startCropImage(imageUri)
                } else {
                    cropImageUri = imageUri
                    launchReadExternalStoragePermissions(REQUEST_READ_STORAGE)
                }
            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {

            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {

                // Only the file path of the cropped uri is stored, and loadKidAvatar later parses
                // it back into a Uri. A null path ends silently.
                val path = result.uri?.path ?: return
                activity?.setKidAvatar(path)
                loadKidAvatar()

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                "Error cropping image".logE(result.error)

                // The crop error is logged and the user sees a generic message.
                activity?.toast(R.string.message_error_unknown)

            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQUEST_READ_CAMERA) {

            // Only the first grant result is checked. An empty array, as when the request is
            // interrupted, counts as denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startPickImageChooser()

            } else {

                activity?.toast("Cancelling, required permissions are not granted")

            }
        }

        if (requestCode == REQUEST_READ_STORAGE) {

            // A grant with no pending uri is also treated as a cancel.
            if (cropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startCropImage(cropImageUri!!)

            } else {

                activity?.toast("Cancelling, required permissions are not granted")

            }

        }
    }

    /**
     * The external videos checkbox and the external_app icon are refreshed from stored
     * preferences.
     */
    override fun loadExternalVideos() {
        requireView().findViewById<CheckBoxPreferenceView>(R.id.external_videos).setChecked(activity?.useExternalVideos() == true)
        requireView().findViewById<CheckBoxPreferenceView>(R.id.external_videos).apply {
            setOnCheckedChangeListener { _, checked ->

                if (checked) {
                    // Turning the option on with no external app chosen unticks the box, shows a
                    // hint and skips saving. Turning it off is always stored.
                    if (activity?.getExternalVideoApp() == null) {

                        requireView().findViewById<CheckBoxPreferenceView>(R.id.external_videos).setChecked(false)

                        activity?.longToast(R.string.preferences_select_external_app)

                        return@setOnCheckedChangeListener
                    }
                }

                activity?.setExternalVideos(checked)
            }
        }

        // The chosen app's icon is shown on the external_app row, or the icon is removed when none
        // is set.
        activity?.getExternalVideoApp()?.apply {
            requireView().findViewById<SimplePreferenceView>(R.id.external_app).setIcon(this)
        } ?: run {
            requireView().findViewById<SimplePreferenceView>(R.id.external_app).removeIcon()
        }
    }

    /**
     * Runs for each non-null kid emitted on kidState, and rebinds the card, name, colour label and
     * both screen toggles.
     */
    override fun loadKid(kid: Kid) {
        requireView().findViewById<CardPreferenceView>(R.id.kid_info_card).setVectorIcon(kid.sex.getIcon())

        val color = resources.getThemeColor(kid)
        // An empty name falls back to the generic kid string.
        val name = kid.name.takeIf { it.isNotEmpty() } ?: getString(R.string.kid)

        requireView().findViewById<TextView>(R.id.kid_name).text = name
        requireView().findViewById<TextView>(R.id.kid_name).setTextColor(color)
        requireView().findViewById<TextView>(R.id.kid_color).setTextColor(color)
        requireView().findViewById<TextView>(R.id.kid_color).text = resources.getMonsterName(kid)

        // 24 is converted to pixels, and the monster drawable is resized to that square and placed
        // at the end of the colour label with 8 px-converted padding.
        val dimenAvatar = resources.toPx(24f)

        val drawableMonster = resources.resizeByName(kid.getMonsterName(), dimenAvatar, dimenAvatar)
        requireView().findViewById<TextView>(R.id.kid_color).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableMonster, null)

        requireView().findViewById<TextView>(R.id.kid_color).gravity = Gravity.CENTER
        requireView().findViewById<TextView>(R.id.kid_color).compoundDrawablePadding = resources.toPx(8f)

        // The kid's current flags are applied before the listeners are attached.
        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_photos).setChecked(kid.showPhotos)
        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_videos).setChecked(kid.showVideos)

        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_photos).apply {
            setOnCheckedChangeListener { _, checked ->
                firebaseAnalytics?.photosScreenChanged(checked)

                // The photos toggle flags both screens and apps for reload, while the videos
                // toggle below flags screens only.
                this@CustomizeFragment.context?.let {
                    it.addReloadUi(ReloadUi.ScreensReloadUi)
                    it.addReloadUi(ReloadUi.AppsReloadUi)
                }

                // Saving goes through the stateless repository model rather than customizeModel.
                // It runs asynchronously, and failures are only logged.
                repositoryModel.send(Commands.SaveKidShowPhotosCommand(checked)).unsafeRunAsyncWithLog()
            }
        }

        requireView().findViewById<CheckBoxPreferenceView>(R.id.screen_videos).apply {
            setOnCheckedChangeListener { _, checked ->
                firebaseAnalytics?.videosScreenChanged(checked)

                this@CustomizeFragment.context?.let {
                    it.addReloadUi(ReloadUi.ScreensReloadUi)
                }

                repositoryModel.send(Commands.SaveKidShowVideosCommand(checked)).unsafeRunAsyncWithLog()
            }
        }
    }

    companion object {

        /**
         * These distinct codes let onActivityResult and onRequestPermissionsResult tell the
         * chooser, storage and camera callbacks apart.
         */
        private const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 200
        private const val REQUEST_READ_STORAGE = 201
        private const val REQUEST_READ_CAMERA = 2011

        /**
         * The flag is stored in the arguments and read back in onViewCreated, where it only counts
         * when isShowAdsAlways is false.
         */
        fun newInstance(isPremium: Boolean): CustomizeFragment {
            return CustomizeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isPremium", isPremium)
                }
            }
        }
    }
}
