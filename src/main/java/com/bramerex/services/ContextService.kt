/*
 * Wraps Android context work as IO values: reading the stored messaging token and group settings,
 * listing the newest photos from MediaStore, and launching screens, settings pages, store pages
 * and the camera. Each operation runs its body through orIO with an exception whose message names
 * that operation. Every body fetches its context from getContext(), the only abstract member, so
 * implementers decide which context is used and may return null. Launches end in one of two
 * private helpers: startIntent accepts any non-null context, while startIntentForResult needs a
 * FragmentActivity that is not finishing.
 */
package com.bramerex.services

import akme.AkmeException
import akme.addUriPermissions
import akme.createTempImageFile
import akme.getCloudMessagingToken
import akme.getGroupsDay
import akme.getGroupsIds
import akme.isParentMessagesOnly
import akme.isVideoCameraApp
import akme.orIO
import akme.setCloudMessagingToken
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import arrow.core.NonFatal
import arrow.core.Tuple3
import arrow.effects.IO
import com.bramerex.models.Application
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.TypeApplication
import com.bramerex.models.Video
import com.bramerex.ui.album.AlbumActivity
import com.bramerex.ui.apppromoted.AppPromotedActivity
import com.bramerex.ui.colorbynumber.ColorByNumberGameActivity
import com.bramerex.ui.preferences.PreferencesActivity
import com.bramerex.ui.purchase.PurchaseActivity
import com.bramerex.ui.remote.RemoteActivity
import com.bramerex.ui.video.KidsVideoActivity
import com.bramerex.ui.wizard.WizardActivity
import java.io.File

interface ContextService {

    /**
     * The only abstract member. Each operation calls it again instead of keeping a reference, so
     * the context can change or become null between operations.
     */
    fun getContext(): Context?

    val cloudToken: IO<String?>
        get() = orIO(AkmeException.ContextException("Error getting token")) {
            // A null context makes the block yield null instead of throwing.
            getContext()?.getCloudMessagingToken()
        }

    val groupsDayService: IO<String?>
        get() = orIO(AkmeException.ContextException("Error getting group day")) {
            getContext()?.getGroupsDay()
        }

    val groupsIdsService: IO<List<Long>>
        get() = AkmeException.ContextException("Error getting group ids").orIO {
            // A null context and a null stored list both give an empty list.
            getContext()?.getGroupsIds().orEmpty()
        }

    /**
     * Returns at most count files, newest first, because the query sorts by DATE_TAKEN descending.
     */
    fun getLastTakenPhotosOnDevice(count: Int): IO<List<File>> =
        AkmeException.AlbumException("Error getting photos from device").orIO {
            val projection = arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE
            )

            // The null selection and selection arguments match every image. The cursor is null
            // when there is no context or the resolver returns none.
            val cursor = getContext()?.contentResolver?.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC"
            )

            // The seed holds index 0 and column 1 (DATA) of the first row. Each step moves the
            // cursor only while index + 1 < count. With count 3 and five rows, indices 0, 1 and 2
            // are produced, then 3 < 3 fails, giving three files. With two rows, moveToNext fails
            // on the second step, giving two files. A count of 0 or less, or an empty cursor,
            // gives an empty list.
            val images = cursor?.let { c ->
                if (count > 0 && c.moveToFirst())
                    generateSequence(
                        seed = Tuple3(0, c.getString(1), c),
                        nextFunction = { (index, _, cursor) ->
                            if (index + 1 < count && cursor.moveToNext())
                                Tuple3(index + 1, cursor.getString(1), cursor)
                            else
                                null
                        }
                    ).map {
                        // The path was read with getString when each tuple was built, so later
                        // cursor moves cannot change it. toList forces the whole lazy sequence
                        // before the cursor is closed below.
                        File(it.b)
                    }.toList()
                else
                    emptyList()
            }.orEmpty()

            // Closing must come after toList. If the lazy sequence were read after this point, it
            // would read a closed cursor.
            cursor?.close()
            images
        }

    /**
     * A missing context reads as false, not as an error.
     */
    val onlyMyMessages: IO<Boolean>
        get() = AkmeException.ContextException("Error getting token").orIO {
            getContext()?.isParentMessagesOnly() ?: false
        }

    fun setCloudToken(token: String): IO<Unit> =
        AkmeException.ContextException("Error storing token").orIO {
            // With a null context this does nothing and reports no error.
            getContext()?.setCloudMessagingToken(token)
        }

    fun startAlbumActivity(photos: List<PhotoAlbum>, position: Int): IO<Unit> =
        AkmeException.ContextException("Error starting album activity").orIO {
            getContext()?.let { c ->
                Intent(c, AlbumActivity::class.java).apply {
                    // The list is copied into an ArrayList because putParcelableArrayListExtra
                    // takes that type. The position is passed on unchecked.
                    this.putParcelableArrayListExtra("keyPhotos", ArrayList(photos))
                    this.putExtra("keyInitialPosition", position)
                }.startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    fun startAndroidSetting(): IO<Unit> =
        AkmeException.ContextException("Error starting preferences").orIO {
            // The context is only checked for null here. The intent is built without it, and
            // startIntent fetches the context again.
            getContext()?.let {
                Intent(android.provider.Settings.ACTION_SETTINGS).startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    fun startAppOnGooglePlay(packageName: String): IO<Unit> =
        startGooglePlay(packageName)

    fun startAppPromoted(code: String): IO<Unit> =
        AkmeException.ContextException("Error starting app promoted").orIO {
            getContext()?.let { ctx ->
                Intent(ctx, AppPromotedActivity::class.java).apply {
                    putExtra("appPromotedKey", code)
                }.startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * Returns Unit even when nothing launches: when app.getIntent returns null, when the camera
     * intent resolves to no activity, or when createTempImageFile returns null. Only a null
     * context throws here.
     */
    fun startApplication(app: Application): IO<Unit> =
        AkmeException.ContextException("Error starting app: ${app.name}").orIO {
            val c = getContext() ?: throw IllegalArgumentException("context is null")
            app.getIntent(c)?.also { intent ->
                when {
                    // This branch must come before the plain Camera branch, because a Camera app
                    // matches both. Video mode starts the intent for result with code 16001.
                    app.isBrameRexApp(TypeApplication.KidLauncherApplications.Camera) &&
                        c.isVideoCameraApp() ->
                        if (intent.resolveActivity(c.packageManager) != null)
                            // request code for a video capture
                            startIntentForResult(intent, 16001)

                    app.isBrameRexApp(TypeApplication.KidLauncherApplications.Camera) ->
                        if (intent.resolveActivity(c.packageManager) != null) {
                            // The photo is written to a temporary file that is shared through the
                            // FileProvider authority. The URI is set as EXTRA_OUTPUT and
                            // permissions are granted on it before starting with code 16000.
                            c.createTempImageFile()?.let { photoFile ->
                                val photoUri = FileProvider
                                    .getUriForFile(c, "com.bramerex.fileprovider", photoFile)

                                intent.apply {
                                    putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                                    c.addUriPermissions(this, photoUri)
                                }.also {
                                    // request code for an image capture
                                    startIntentForResult(it, 16000)
                                }
                            }
                        }

                    else ->
                        intent.startIntent()
                }
            }
            Unit
        }

    /**
     * Throws when the package has no launch intent, for example when it is not installed.
     */
    fun startApplication(packageName: String): IO<Unit> =
        AkmeException.ContextException("Error starting packageName: $packageName").orIO {
            getContext()?.let { c ->
                c.packageManager
                    .getLaunchIntentForPackage(packageName)
                    ?.startIntent() ?: throw IllegalArgumentException("$packageName: launch intent not created")
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * result is used as the request code. The started activity's result returns to the
     * FragmentActivity context.
     */
    fun startColorByNumberGame(json: String, result: Int): IO<Unit> =
        AkmeException.ContextException("Error starting game activity").orIO {
            getContext()?.let { ctx ->
                Intent(ctx, ColorByNumberGameActivity::class.java).apply {
                    putExtra("jsonKey", json)
                }.let { intent ->
                    startIntentForResult(intent, result)
                }
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * Opens the store app through its launch intent. A missing package manager or launch intent
     * throws the same message as a missing context.
     */
    fun startGooglePlay(): IO<Unit> =
        AkmeException.ContextException("Error starting preferences").orIO {
            getContext()?.let {
                it.packageManager?.getLaunchIntentForPackage("com.android.vending")?.startIntent()
                    ?: throw IllegalArgumentException("context is null")
            } ?: throw IllegalArgumentException("context is null")
        }

    fun startBrameRexDetails(): IO<Unit> =
        AkmeException.ContextException("Error starting kids launcher details").orIO {
            getContext()?.let {
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                ).apply {
                    // Points the details screen at this app's own package.
                    data = Uri.parse("package:com.bramerex")
                }.startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * Resolves to the private overload below, which takes a package name.
     */
    fun startBrameRexOnGooglePlay(): IO<Unit> =
        startGooglePlay("com.bramerex")

    fun startBrameRexRemote(): IO<Unit> =
        startGooglePlay("com.bramerex.remote")

    fun startPreferences(): IO<Unit> =
        AkmeException.ContextException("Error starting preferences").orIO {
            getContext()?.let { ctx ->
                Intent(ctx, PreferencesActivity::class.java).startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    fun startPurchase(result: Int): IO<Unit> =
        AkmeException.ContextException("Error starting purchase").orIO {
            getContext()?.let { ctx ->
                startIntentForResult(Intent(ctx, PurchaseActivity::class.java), result)
            } ?: throw IllegalArgumentException("context is null")
        }

    fun startRemote(result: Int): IO<Unit> =
        AkmeException.ContextException("Error starting remote").orIO {
            getContext()?.let { ctx ->
                startIntentForResult(Intent(ctx, RemoteActivity::class.java), result)
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * keyColor is added only when color is non-null. When it is null, the key is absent from the
     * intent.
     */
    fun startVideoActivity(videos: List<Video>, position: Int, color: Int?): IO<Unit> =
        AkmeException.ContextException("Error starting album activity").orIO {
            getContext()?.let { c ->
                Intent(c, KidsVideoActivity::class.java).apply {
                    this.putParcelableArrayListExtra("keyVideos", ArrayList(videos))
                    this.putExtra("keyInitialPosition", position)
                    color?.let { this.putExtra("keyColor", it) }
                }.startIntent()
            }
                ?: throw IllegalArgumentException("context is null")
        }

    fun startWizard(): IO<Unit> =
        AkmeException.ContextException("Error starting wizard").orIO {
            getContext()?.let { ctx ->
                Intent(ctx, WizardActivity::class.java).startIntent()
            } ?: throw IllegalArgumentException("context is null")
        }

    /**
     * Tries the https store URL first. startActivity throws ActivityNotFoundException when nothing
     * handles an intent, and any non-fatal throw like that retries with the market scheme URL.
     * Fatal throwables are rethrown.
     */
    private fun startGooglePlay(packageName: String): IO<Unit> =
        AkmeException.ContextException("Error starting wizard").orIO {
            getContext()?.let {
                try {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    ).startIntent()
                } catch (e: Throwable) {
                    if (!NonFatal(e)) throw e
                    // fall back to the store app link
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    ).startIntent()
                }
            } ?: throw IllegalArgumentException("context is null")
        }

    private fun Intent.startIntent() {
        // The local copy allows a smart cast, since an interface function may answer differently
        // between calls.
        val context = getContext()
        when {
            // A finishing FragmentActivity fails this check but still matches the next branch, so
            // the intent is launched either way.
            context is FragmentActivity && !context.isFinishing -> context.startActivity(this)
            context != null -> context.startActivity(this)
            else -> throw IllegalArgumentException("context is null")
        }
    }

    /**
     * Only a non-finishing FragmentActivity can start for result. A finishing activity, or any
     * other context, throws "context is not FragmentActivity".
     */
    private fun startIntentForResult(intent: Intent, result: Int) {
        val context = getContext()
        when {
            context is FragmentActivity && !context.isFinishing ->
                context.startActivityForResult(intent, result)

            context != null ->
                throw IllegalArgumentException("context is not FragmentActivity")

            else ->
                throw IllegalArgumentException("context is null")
        }
    }
}
