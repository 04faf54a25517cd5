/*
 * Shows a list of photos from the intent extras as swipeable, zoomable pages, and lets the user
 * delete the one on screen. onCreate reads the photos and an optional start page into
 * AlbumPagerAdapter, then asks the album model to load the kid. The kid's color tints the delete
 * confirmation. Confirming sends the current page's photo to the model. Success queues a photos
 * reload and closes the screen, while failure shows a snackbar.
 */
package com.bramerex.ui.album

import akme.addReloadUi
import akme.gone
import akme.longSnackbar
import akme.setImageByPhotoAlbum
import akme.showBrameRexDialog
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter

import arrow.core.Either

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.bramerex.R
import com.bramerex.actors.album.AlbumModel
import com.bramerex.actors.album.AlbumModelFactory
import com.bramerex.models.Commands
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.ReloadUi
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.widgets.HackyViewPager

class AlbumActivity: AppCompatActivity() {

    /**
     * Intent extra keys: keyPhotos must be present or the screen finishes, and keyInitialPosition
     * is optional.
     */
    companion object {
        const val
                keyInitialPosition = "keyInitialPosition"
        const val
                keyPhotos = "keyPhotos"
    }

    /**
     * One progress overlay is shared by every page. Each page shows it before loading its image
     * and passes this lambda to setImageByPhotoAlbum, which hides it.
     */
    private val onGone = {
        findViewById<FrameLayout>(R.id.album_progress).gone()
    }

    /**
     * Created lazily on first use in onCreate, after the layout is set. ViewModelProviders hands
     * back the same model across configuration changes.
     */
    private val albumModel by lazy {
        ViewModelProviders
            .of(this, AlbumModelFactory(
                AlbumService(),
                RepositoryService()))
            .get(AlbumModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.album_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val extras = intent.extras
        // finish() does not return, so the toolbar and LoadKidCommand lines below still run. A
        // null photo list becomes an empty pager.
        if (extras == null || !extras.containsKey(keyPhotos)) finish()
        else {
            findViewById<HackyViewPager>(R.id.album_pager).adapter =
                AlbumPagerAdapter(extras.getParcelableArrayList<PhotoAlbum>(keyPhotos) ?: emptyList())

            // The start page is set after the adapter so it refers to that adapter's pages.
            if (extras.containsKey(keyInitialPosition)) {
                findViewById<HackyViewPager>(R.id.album_pager).currentItem = extras.getInt(keyInitialPosition)
            }
        }

        findViewById<Toolbar>(R.id.toolbar).title = ""

        // The loaded kid's color tints the delete dialog. If kidState is still null when the user
        // deletes, the color falls back to 0.
        albumModel.send(Commands.LoadKidCommand).unsafeRunAsyncWithLog()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.album_menu, menu)
        return true
    }

    /**
     * Returns true for the delete action so the menu event is consumed. The photo is read from the
     * current page only after the dialog is confirmed. If no photo exists at that position, the
     * same error snackbar is shown as when the model returns Left.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        R.id.action_delete -> {
            val kid = albumModel.kidState.getValue()

            showBrameRexDialog(
                title = getString(R.string.remove_photo_from_album_title),
                message = getString(R.string.remove_photo_from_album_message),
                color = kid?.color ?: 0
            ) {
                (findViewById<HackyViewPager>(R.id.album_pager).adapter as? AlbumPagerAdapter)?.getPhoto(
                    findViewById<HackyViewPager>(R.id.album_pager).currentItem)?.let { photo ->
                        albumModel.send(Commands.DeletePhotoCommand(photoAlbum = photo)).unsafeRunAsync { result ->
                            when (result) {
                                is Either.Right  -> {
                                    // Queues a reload of the photos screen before closing, because
                                    // this screen is finished and its list no longer reflects the
                                    // deletion.
                                    addReloadUi(ReloadUi.PhotosReloadUi)
                                    finish()
                                }
                                is Either.Left -> findViewById<HackyViewPager>(R.id.album_pager).longSnackbar(R.string.remove_photo_from_album_error)
                            }
                        }
                } ?: findViewById<HackyViewPager>(R.id.album_pager).longSnackbar(R.string.remove_photo_from_album_error)
            }

            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Builds a new PhotoView for each page the pager asks for. photos is not copied or changed
     * here.
     */
    inner class AlbumPagerAdapter constructor(val photos: List<PhotoAlbum>) : PagerAdapter() {
        /**
         * Null for a position outside photos.
         */
        fun getPhoto(position: Int) = photos.getOrNull(position)

        override fun getCount(): Int = photos.size

        /**
         * Also runs for neighboring pages the pager builds ahead of time, so the overlay can
         * appear while an off-screen image loads.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val photoView = PhotoView(container.context)
            val photo = photos[position]

            findViewById<FrameLayout>(R.id.album_progress).visible()
            Glide.with(this@AlbumActivity).setImageByPhotoAlbum(photoView, photo, onGone)

            container.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * instantiateItem returns the view itself as the page key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    }
}
