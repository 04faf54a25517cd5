/*
 * Gathers top-level extension functions and properties on Android framework types: runtime
 * API-level checks on the Akme companion, resource lookups by name, view and message helpers,
 * logging on a shared tag, colour arithmetic, media URI helpers and a per-install identifier. The
 * API checks drive the compat wrappers, which pick the newer or the deprecated framework call on
 * the running device. The by-name lookups resolve identifiers through getIdentifier in one fixed
 * package. The media helpers chain, with getVideoBitmap falling back to Uri.getId when a
 * path-based thumbnail fails. The only persisted state is the identifier kept in shared
 * preferences.
 */
package akme

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TimePicker
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import arrow.core.Try
import arrow.core.getOrElse

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.bramerex.R

import java.util.UUID

import kotlin.reflect.KProperty

/**
 * Each check reads SDK_INT at runtime, so the answer depends on the device, not on the build.
 */
fun Akme.Companion.upperOrEqualTo26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

fun Akme.Companion.upperOrEqualTo24(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

fun Akme.Companion.upperOrEqualTo23(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

fun Akme.Companion.upperOrEqualTo20(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH

fun Akme.Companion.upperOrEqualToLollipop(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

/**
 * Inclusive: true on KitKat and every earlier level.
 */
fun Akme.Companion.lowerToKitkat(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT

fun Akme.Companion.fromHtmlCompat(html: String): Spanned {
	return if (upperOrEqualTo24()) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else {
		@Suppress("DEPRECATION")
		Html.fromHtml(html)
	}
}

fun Resources.getCompatDrawable(res: Int): Drawable =
	if (Akme.upperOrEqualToLollipop()) getDrawable(res, null) else @Suppress("DEPRECATION") getDrawable(res)

/**
 * Null when VectorDrawableCompat.create cannot inflate the resource; no theme is applied.
 */
fun Resources.getCompatVectorDrawable(res: Int): Drawable? = VectorDrawableCompat.create(this, res, null)

fun Resources.getCompatColor(res: Int): Int =
	if (Akme.upperOrEqualTo23()) getColor(res, null) else @Suppress("DEPRECATION") getColor(res)

/**
 * Gives 0 unless soft keys are detected, so devices with hardware buttons get no inset even when
 * the system dimen exists.
 */
fun Resources.getNavigationBarHeight(wm: WindowManager): Int {
	val hasSoftKeys = wm.hasSoftKeys()
	return if (hasSoftKeys) {
		val id = getIdentifier("navigation_bar_height", "dimen", "android")
		if (id > 0) getDimensionPixelSize(id) else 0
	} else { 0 }
}

/**
 * Unlike the overload above, returns the dimen whenever the platform defines it, whether or not a
 * bar is shown.
 */
fun Resources.getNavigationBarHeight(): Int {
	val id = getIdentifier("navigation_bar_height", "dimen", "android")
	return if (id > 0) getDimensionPixelSize(id) else 0
}

fun Resources.hasNavigationBar(): Boolean {
	// getIdentifier yields 0 for an unknown name, and the && keeps getBoolean from being called
	// with it.
	val id = getIdentifier("config_showNavigationBar", "bool", "android")
	return id > 0 && getBoolean(id)
}

@Suppress("UNCHECKED_CAST")
inline fun <A> Fragment.targetFragmentAdded(): A? {
	// Returns the target fragment cast to A only while it is non-null and added; otherwise null.
	return if (targetFragment != null && targetFragment as? A != null && targetFragment?.isAdded == true) targetFragment as A else null
}

/**
 * Compares the full physical display (getRealMetrics) with the area apps get (getMetrics); any
 * shortfall in width or height counts as on-screen keys. Example: real height 1920 against usable
 * 1794 gives true.
 */
fun WindowManager.hasSoftKeys(): Boolean {
	val realDisplayMetrics = DisplayMetrics()
	defaultDisplay.getRealMetrics(realDisplayMetrics)
	val realHeight = realDisplayMetrics.heightPixels
	val realWidth = realDisplayMetrics.widthPixels
	val displayMetrics = DisplayMetrics()
	defaultDisplay.getMetrics(displayMetrics)
	val displayHeight = displayMetrics.heightPixels
	val displayWidth = displayMetrics.widthPixels
	return realWidth - displayWidth > 0 || realHeight - displayHeight > 0
}

val Resources.statusBarHeight: Int
	get() {
		val id = getIdentifier("status_bar_height", "dimen", "android")
		return if (id > 0) getDimensionPixelSize(id) else 0
	}

fun Resources.getStringByName(name: String): String {
	// A missing name gives id 0 and an empty string instead of an exception.
	val id = getIdentifier(name, "string", "com.bramerex")
	return if (id > 0) getString(id) else ""
}

fun Resources.getStringByName(name: String, args: String): String {
	val id = getIdentifier(name, "string", "com.bramerex")
	return if (id > 0) getString(id, args) else ""
}

fun Resources.getColorByName(name: String): Int {
	val id = getIdentifier(name, "color", "com.bramerex")
	// A missing colour gives 0, which is fully transparent black.
	return if (id > 0) getCompatColor(id) else 0
}

fun Resources.getDrawableByName(name: String): Drawable {
	val id = getIdentifier(name, "drawable", "com.bramerex")
	return getCompatDrawable(id)
}

fun Resources.getDrawableIdByName(name: String): Int {
	return getIdentifier(name, "drawable", "com.bramerex")
}

fun Resources.getStringIdByName(name: String): Int {
	return getIdentifier(name, "string", "com.bramerex")
}

val Context.isScreenOn: Boolean
	get() = (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.let { if (Akme.upperOrEqualTo20()) it.isInteractive else @Suppress("DEPRECATION") it.isScreenOn } ?: false

@SuppressLint("WrongConstant")
fun Context.hideNotificationsBar() {
	sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
}

fun TimePicker.setHourCompat(time : Int) {
	// The hour and minute properties exist from API 23; earlier levels use currentHour and
	// currentMinute.
	if (Akme.upperOrEqualTo23())
		this.hour = time
	else
		this.currentHour = time
}

fun TimePicker.setMinuteCompat(time : Int) {
	if (Akme.upperOrEqualTo23())
		this.minute = time
	else
		this.currentMinute = time
}

fun Resources.resize(drawable: Drawable, width: Int, height: Int): Drawable? {
	// Only a BitmapDrawable is scaled; any other drawable, such as a vector or shape, makes the
	// result null. Filtering is off, so scaled edges stay hard.
	val bitmap = (drawable as? BitmapDrawable)?.bitmap?.let { Bitmap.createScaledBitmap(it, width, height, false) }
	return bitmap?.let { return@let BitmapDrawable(this, it) }
}

fun Resources.resizeByName(name: String, width: Int, height: Int): Drawable? {
	val bitmap = (getDrawableByName(name) as? BitmapDrawable)?.bitmap?.let { Bitmap.createScaledBitmap(it, width, height, false) }
	return bitmap?.let { return@let BitmapDrawable(this, it) }
}

/**
 * Converts dp to pixels with the screen density and rounds; at density 2.0, 16f gives 32.
 */
fun Resources.toPx(size : Float)  =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, this.displayMetrics))

val Context.isLandscape: Boolean
	get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

val WindowManager.size: Pair<Int, Int>
	get() {
		val point = Point()
        defaultDisplay.getSize(point)
        return Pair(point.x, point.y)
    }

fun Int.alpha(v : Int) : Int {
	// Keeps the receiver's RGB and replaces alpha with v, expected in 0..255; e.g.
	// 0xFF336699.alpha(128) gives 0x80336699.
	return Color.argb(v, Color.red(this), Color.green(this), Color.blue(this))
}

val tag = "LAUNCHERKIDS"

/**
 * The block is a lambda invoked at once by the trailing (), so the function returns Unit; the
 * marker lines frame the message in logcat.
 */
fun String.logHighlightD(t: String = tag) = {
	Log.d(t, "===========>>>>>>>>>")
	Log.d(t, "===========>>>>>>>>>")
	Log.d(t, this)
	Log.d(t, "===========>>>>>>>>>")
	Log.d(t, "===========>>>>>>>>>")
}()

fun String.logD(t: String = tag): Int {
	return Log.d(t, this)
}

fun String.logE(throwable: Throwable? = null, t: String = tag): Int {
	return Log.e(t, this, throwable)
}

fun View.visible() {
	visibility = View.VISIBLE
}

fun View.gone() {
	visibility = View.GONE
}

fun View.invisible() {
	visibility = View.INVISIBLE
}

/**
 * False maps to GONE, not INVISIBLE, so the view also stops taking layout space.
 */
fun View.visible(visible: Boolean) {
	if (visible) visible() else gone()
}

fun View.snackbar(message: String) {
	Snackbar.make(this, message, Snackbar.LENGTH_SHORT).show()
}

fun View.longSnackbar(message: String) {
	Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

/**
 * The Int overloads take a string resource id, not a number to display.
 */
fun View.snackbar(message: Int) {
	Snackbar.make(this, message, Snackbar.LENGTH_SHORT).show()
}

fun View.longSnackbar(message: Int) {
	Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

fun Context.toast(message: String) {
	Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.longToast(message: String) {
	Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Context.toast(message: Int) {
	Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.longToast(message: Int) {
	Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

val Context.batteryPercentage: Int
	get() {
		val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		// Registering a null receiver for the sticky battery intent returns the last broadcast
		// without subscribing to updates.
		val batteryStatus = registerReceiver(null, iFilter)

		val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
		val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

		// Level is scaled to a percentage and truncated; level 3 of scale 5 gives 60.
		return (level / scale.toFloat() * 100).toInt()
	}

/**
 * Returns Boolean? so a missing key, null, differs from a stored false.
 */
fun Bundle.extractBoolean(key: String) = if (containsKey(key)) {
	getBoolean(key)
} else null

fun Drawable.tint(color: Int) {
	// mutate() stops the tint from reaching other drawables sharing the same constant state;
	// SRC_IN keeps the shape's alpha and replaces its colour.
	val wrappedDrawable = DrawableCompat.wrap(mutate())
	DrawableCompat.setTint(wrappedDrawable, color)
	DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN)
}

fun ImageView.tint(resColor: Int) {
	// resColor is a colour resource id resolved against the view's context; tintColor takes a
	// literal ARGB value.
	tintColor(ContextCompat.getColor(context, resColor))
}

fun ImageView.tintColor(color: Int){
	setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun Context.openVideoExternally(url: String, app: String) {

	"Launching video on external media player $url".logD()
	val videoUri = Uri.parse(url)

	try {
		// A failed grant is only logged, so the launch below still runs.
		grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
	} catch (t: Throwable) {
		"Grant uri error".logE(t)
	}

	val toPlayVideo = Intent(Intent.ACTION_VIEW)
	// setPackage restricts the intent to the given app; if it cannot be started, the catch logs
	// the error and shows a toast.
	toPlayVideo.setPackage(app)
	toPlayVideo.setDataAndType(videoUri, "video/*")
	toPlayVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

	try{
		startActivity(toPlayVideo)
	}catch (t: Throwable){
		Akme.logException(t)
		toast(R.string.message_error_unknown)
	}
}

fun View.behavior(): BottomSheetBehavior<View>? {

	// Null when the view's layout params are not CoordinatorLayout params or their behavior is not
	// a BottomSheetBehavior.
	return (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomSheetBehavior<View>

}

// Falls back to the number after ':' in the last path segment when the uri has no numeric id
fun Uri.getId(): Long? =
	Try { ContentUris.parseId(this) }
		.fold({
			// Example: a last segment of video:42 yields 42; a segment without ':' or with
			// non-numeric text ends as null through getOrElse.
			Try {
				lastPathSegment?.split(":")?.get(1)?.toLong()
			}.getOrElse { null }
		}, { it })

fun ContentResolver.getVideoBitmap(uri: Uri): Bitmap? {
	return Try {
			// First tries a thumbnail from the file path; when that returns null, looks the media
			// id up in MediaStore; an exception at either step yields null.
			ThumbnailUtils.createVideoThumbnail(uri.path, MediaStore.Images.Thumbnails.MICRO_KIND) ?:
			uri.getId()?.let { id ->
				Try {
					MediaStore.Video.Thumbnails.getThumbnail(this, id, MediaStore.Images.Thumbnails.MICRO_KIND, null)
				}.getOrElse { null } }
	}.getOrElse { null }
}

@SuppressLint("Recycle")
fun ContentResolver.getName(uri: Uri): String? {
	val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
	var name: String? = null
	// Only DISPLAY_NAME is requested; a null cursor, an empty result or a missing column leave
	// name null, and finally closes the cursor even if reading throws.
	val cursor = query(uri, projection, null, null, null)
	if (cursor != null) {
		try {
			val index = cursor.getColumnIndex(projection[0])
			if (cursor.moveToFirst() && index >= 0) name = cursor.getString(index)
		} finally {
			cursor.close()
		}
	}
	return name
}

fun Int.getContrastColor(): Int {
	// The weighted channel sum divided by 1000 gives a brightness from 0 to 255; pure red gives
	// 299*255/1000 = 76, under 128, so white is chosen.
	val y = (299 * Color.red(this) + 587 * Color.green(this) + 114 * Color.blue(this)) / 1000
	return if (y >= 128) Color.BLACK else Color.WHITE
}

fun Int.toGrayscale(): Int {
	val r = (this shr 16) and 0xff
	val g = (this shr 8) and 0xff
	val b = this and 0xff
	val grayLevel = (r + g + b) / 3
	// Averages the three channels into each one and keeps the original alpha. Example: 0xFF3060C0
	// has r 48, g 96, b 192, average 112 = 0x70, giving 0xFF707070.
	return grayLevel or grayLevel.shl(8) or grayLevel.shl(16) or (this shr 24 and 0xff).shl(24)
}

fun Context.getAndroidId(): String {
	val PREF_FILE = "com.bramerex.userid"

	val sharedPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
	// Created on the first call and reused afterwards, so it lasts until the app's data is
	// cleared.
	var userId: String? = sharedPrefs.getString("userIdKey", null)
	if (userId == null) {
		// A random UUID, stored once in preferences, stands in for the Android ID
		userId = UUID.randomUUID().toString()
		sharedPrefs.edit().putString("userIdKey", userId).apply()
	}
	return userId
}

val Intent.multiplesUris: List<Uri>
	get() = when {
			// clipData lists every item when several were picked; otherwise the single data URI is
			// returned, or an empty list when it is null.
			clipData != null -> (0 until clipData!!.itemCount)
					.map { clipData!!.getItemAt(it).uri }
			else -> listOfNotNull(data)
		}

// Lets a lazily delegated property be assigned; the assigned value is ignored
operator fun <T> Lazy<T>.setValue(appsDialogFragment: Fragment, property: KProperty<*>, value: T) {
}
