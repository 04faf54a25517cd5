/*
 * Gathers extension helpers for a kid-focused home screen: formatting play-time and clock values,
 * picking random monster phrases that mix built-in strings with parent-written ones, rendering app
 * icons and thumbnails into bitmaps, and sending the app's broadcast intents. Most helpers keep no
 * state and look up resources by names they build at runtime, so each composed string, colour or
 * drawable name must exist in resources. The warning helpers build a message with getMonsterSay
 * and hand it to showWarning, which packs it with colour extras into one broadcast. The thumbnail
 * helpers decode images downsampled through calculateInSampleSize before scaling them, and recycle
 * the source bitmap once a new one is made. Setting the default launcher tries a settings screen
 * first and otherwise toggles a reset component around a home chooser.
 */
package akme

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings

import arrow.core.Try
import arrow.core.Tuple3
import com.applovin.sdk.AppLovinSdk

import com.bramerex.R
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.ExifOrientation
import com.bramerex.models.Kid
import com.bramerex.models.KidSex
import com.bramerex.models.Monster
import com.bramerex.models.ParentMessage
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.PlayState
import com.bramerex.models.RestingTime
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintType
import com.bramerex.models.ViewItemState
import com.bramerex.models.ViewState
import com.bramerex.ui.commons.widgets.TypeMessage
import com.bramerex.ui.launcher.ResetLauncher

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.UUID

/**
 * Maps play-time limits in minutes to labels, where key 0 means no limit and the keys step by 30
 * up to 240; getTitle falls back to HH:MM for any value not in this map.
 */
fun Resources.getPlayTimeItems() = mapOf(
	0 to getString(R.string.no_limit),
	30 to getString(R.string.minutes_30),
	60 to getString(R.string.hour_1),
	90 to getString(R.string.hour_1_and_half),
	120 to getString(R.string.hours_2),
	150 to getString(R.string.hour_2_and_half),
	180 to getString(R.string.hours_3),
	210 to getString(R.string.hours_3_and_half),
	240 to getString(R.string.hours_4)
)

/**
 * Returns a folder inside the shared public Pictures directory; the result of mkdirs is ignored,
 * so the File comes back whether the folder already existed, was created or could not be made.
 */
fun Akme.Companion.getAlbumStorageDir(): File {
	val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BrameRex")
	file.mkdirs()
	return file
}

/**
 * Yields null when the app's external files directory is unavailable; every call returns the same
 * fixed file name, so a new capture overwrites the previous temp image.
 */
fun Context.createTempImageFile() = getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, "temp_image.jpg") }

/**
 * Resolves which activity would handle a HOME intent with default-only matching and returns true
 * only if its package equals this app's package; a null resolution also gives false.
 */
fun Context.isMyAppLauncherDefault(): Boolean {
	val filter = Intent(Intent.ACTION_MAIN)
	filter.addCategory(Intent.CATEGORY_HOME)
	val activity = packageManager.resolveActivity(filter, PackageManager.MATCH_DEFAULT_ONLY)
	val packageName = activity?.activityInfo?.packageName
	return packageName?.equals(this.packageName) ?: false
}

/**
 * Package of the activity that resolves an image-capture intent with default-only matching, or
 * null if none resolves.
 */
fun Context.getCameraPackageName(): String? {
	val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
	val activity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
	return activity?.activityInfo?.packageName
}

/**
 * Acts only when Akme.lowerToKitkat() is true and otherwise grants nothing. Assigning intent.flags
 * replaces any flags set on the intent earlier; read and write access to the URI is then granted
 * to every package that can handle the intent.
 */
fun Context.addUriPermissions(intent: Intent, uri: Uri) {
	if (Akme.lowerToKitkat()) {
		intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
		val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
		for (resolveInfo in resInfoList) {
			val packageName = resolveInfo.activityInfo.packageName
			grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}
	}
}

/**
 * The broadcast helpers below send fixed action strings with fixed extra keys; receivers must read
 * the same names, so renaming an action or key here breaks them without any error.
 */
fun Context.sendCollapseTopMenuChangedBroadcast(collapse: Boolean) {
	val intent = Intent("com.bramerex.collapse_top_menu")
	intent.putExtra("collapseTopMenuChangedKey", collapse)
	sendBroadcast(intent)
}

fun Context.sendGooglePlayAllowedBroadcast(allowed: Boolean) {
	val intent = Intent("com.bramerex.google_play_allowed")
	intent.putExtra("googlePlayAllowedChangedKey", allowed)
	sendBroadcast(intent)
}

/**
 * Sends the current isKillingApps() value, while sendIgnoreKillingAppsBroadcast sends false on the
 * same action and key, so a receiver cannot tell the two senders apart.
 */
fun Context.sendKillingAppsBroadcast() {
	val intent = Intent("com.bramerex.killing_apps")
	intent.putExtra("killingAppsChangedKey", isKillingApps())
	sendBroadcast(intent)
}

fun Context.sendIgnoreKillingAppsBroadcast() {
	val intent = Intent("com.bramerex.killing_apps")
	intent.putExtra("killingAppsChangedKey", false)
	sendBroadcast(intent)
}

/**
 * This and the following broadcasts carry no extras, so receivers act on the action alone.
 */
fun Context.sendAccessDetailBroadcast() {
	sendBroadcast(Intent("com.bramerex.access_details"))
}

fun Context.sendCloseServiceBroadcast() {
	sendBroadcast(Intent("com.bramerex.close_service"))
}

fun Context.killServiceBroadcast() {
	sendBroadcast(Intent("com.bramerex.kill_service"))
}

fun Context.sendIgnoreNextAppBroadcast() {
	sendBroadcast(Intent("com.bramerex.ignore_next_app"))
}

fun Context.sendRemoveIgnoreNextAppBroadcast() {
	sendBroadcast(Intent("com.bramerex.remove_ignore_next_app"))
}

/**
 * A random UUID makes each name unique per call, and kidId defaults to 1 when omitted; kidId 3
 * gives a name of the form IMG_KID_3_<uuid>.jpg.
 */
fun Akme.Companion.newFile(kidId: Long = 1) = "IMG_KID_${kidId}_${UUID.randomUUID()}.jpg"

fun Akme.Companion.newVideoFile(kidId: Long = 1) = "VID_KID_${kidId}_${UUID.randomUUID()}.mp4"

/**
 * Uses the label for a known play-time and formats anything else as hours and minutes, e.g. 75 is
 * not a key, so it yields "01:15".
 */
fun Map<Int, String>.getTitle(playTime: Int) = this[playTime] ?: playTime.formatMinutes()

/**
 * 0 means no limit; any other value is read as minutes past midnight, e.g. 1230 gives "20:30".
 */
fun Resources.getBedTimeTitle(bedTimeAlarm: Int) = if (bedTimeAlarm == 0) getString(R.string.no_limit) else bedTimeAlarm.formatMinutes()

/**
 * Pads to at least two digits with the default locale; values of 100 or more keep all their
 * digits.
 */
fun Int.fillZero(): String = String.format("%02d", this)

/**
 * Splits total seconds into fields, e.g. 3725 gives minutes 62 and seconds 5, then hours 1 and
 * mins 2, returning ("01","02","05"); hours are not capped at 24.
 */
fun Int.secondsToHoursMinutesAndSeconds(): Tuple3<String, String, String> {
	val minutes = this / 60
	val seconds = this % 60

	val hours = minutes / 60
	val mins = minutes % 60

	return Tuple3(hours.fillZero(), mins.fillZero(), seconds.fillZero())
}

/**
 * Splits minutes into hours and minutes, e.g. 135 gives ("02","15") and 1500 gives ("25","00"),
 * since hours do not wrap.
 */
fun Int.toHoursAndMinutes(): Pair<String, String> {
	val hours = this / 60
	val minutes = this % 60

	return Pair(hours.fillZero(), minutes.fillZero())
}

/**
 * Joins the padded parts with a colon, e.g. 90 gives "01:30".
 */
fun Int.formatMinutes(): String {
	val minutesAndHours = this.toHoursAndMinutes()
	return "${minutesAndHours.first}:${minutesAndHours.second}"
}

/**
 * Joins the three padded parts, e.g. 59 gives "00:00:59".
 */
fun Int.formatSeconds(): String {
	val tuple = this.secondsToHoursMinutesAndSeconds()
	return "${tuple.a}:${tuple.b}:${tuple.c}"
}

/**
 * Reads only the first two components as hour and minute and ignores the third, e.g. (14, 5, 30)
 * gives 845.
 */
fun Tuple3<Int, Int, Int>.toMinuteOfDay(): Int = this.a * 60 + this.b

/**
 * Passes the current Date through extractHour and toMinuteOfDay, which treats the first two
 * components as hour and minute.
 */
fun Akme.Companion.getMinuteOfDayNow() = Date().extractHour().toMinuteOfDay()

/**
 * Builds candidates from three built-in strings named monster_say_<id>_0 to _2 plus every parent
 * message whose playState matches, then picks one at random. Built-ins are dropped only when
 * onlyMyMessages is set and at least one custom message matches, so the list is never empty.
 */
fun Resources.getMonsterSay(state: PlayState, parentMessages: List<ParentMessage>?, onlyMyMessages: Boolean): String {
	val messageId = when (state) {
		// Finishing maps to "ending" and PlayOver to "play_over", so resource names do not follow
		// the enum names; renaming either side needs both changed together.
		PlayState.Starting -> "starting"
		PlayState.Normal -> "normal"
		PlayState.Finishing -> "ending"
		PlayState.PlayOver -> "play_over"
		PlayState.BedTime -> "bed_time"
	}
	val customMessages = if (parentMessages != null) parentMessages.filter { it.playState == state }
		.map { it.message } else emptyList()
	val defaultMessages = if (onlyMyMessages && customMessages.isNotEmpty()) listOf()
	else
		listOf(
			getStringByName("monster_say_${messageId}_0"),
			getStringByName("monster_say_${messageId}_1"),
			getStringByName("monster_say_${messageId}_2")
		)
	val messages = defaultMessages + customMessages
	return messages.random()
}

/**
 * Follows the same merge rule as the PlayState overload but is keyed on TypeMessage. Each branch
 * supplies its own built-in list of at least one string, so random() always has a candidate.
 */
fun Resources.getMonsterSay(typeMessage: TypeMessage, parentMessages: List<ParentMessage>?, onlyMyMessages: Boolean): String {
	// This local helper closes over parentMessages, typeMessage and onlyMyMessages, so only the
	// default list changes from branch to branch.
	fun monsterMessage(defaultMessages: List<String>): String {
		val customMessages = if (parentMessages != null) parentMessages.filter { it.typeMessage == typeMessage }
			.map { it.message } else emptyList()
		"$typeMessage $customMessages".logD()
		// With onlyMyMessages set but no matching parent message, this falls back to the defaults.
		val defMsg = if (onlyMyMessages && customMessages.isNotEmpty()) listOf() else defaultMessages
		return (defMsg + customMessages).random()
	}

	return when (typeMessage) {
		// With a single default string, these types return the same text every time unless parents
		// added messages.
		TypeMessage.NoPhotosTypeMessage -> monsterMessage(listOf(getString(R.string.no_photos)))
		TypeMessage.NoVideosTypeMessage -> monsterMessage(listOf(getString(R.string.no_videos)))
		// Reuses the "ending" strings, so the ten-minute warning and PlayState.Finishing draw from
		// the same built-in phrases.
		TypeMessage.Warning10MinutesTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_ending_0),
				getString(R.string.monster_say_ending_1),
				getString(R.string.monster_say_ending_2)
			)
		)
		TypeMessage.PlayOverTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_play_over_0),
				getString(R.string.monster_say_play_over_1),
				getString(R.string.monster_say_play_over_2)
			)
		)
		TypeMessage.BedTimeTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_bed_time_0),
				getString(R.string.monster_say_bed_time_1),
				getString(R.string.monster_say_bed_time_2)
			)
		)
		TypeMessage.AppNotAllowedTypeMessage -> monsterMessage(listOf(getString(R.string.app_not_allowed)))
		TypeMessage.TimeFinishedTypeMessage -> monsterMessage(listOf(getString(R.string.time_finished)))
		// Each resting-time type has its own three built-in phrases.
		TypeMessage.EatTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_eat_0),
				getString(R.string.monster_say_rest_eat_1),
				getString(R.string.monster_say_rest_eat_2)
			)
		)
		TypeMessage.PickUpToysTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_pickup_toys_0),
				getString(R.string.monster_say_rest_pickup_toys_1),
				getString(R.string.monster_say_rest_pickup_toys_2)
			)
		)
		TypeMessage.HomeworkTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_homework_0),
				getString(R.string.monster_say_rest_homework_1),
				getString(R.string.monster_say_rest_homework_2)
			)
		)
		TypeMessage.ShowerTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_shower_0),
				getString(R.string.monster_say_rest_shower_1),
				getString(R.string.monster_say_rest_shower_2)
			)
		)
		TypeMessage.TutorTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_tutor_0),
				getString(R.string.monster_say_rest_tutor_1),
				getString(R.string.monster_say_rest_tutor_2)
			)
		)
		TypeMessage.BreakTypeMessage -> monsterMessage(
			listOf(
				getString(R.string.monster_say_rest_break_0),
				getString(R.string.monster_say_rest_break_1),
				getString(R.string.monster_say_rest_break_2)
			)
		)
	}
}

/**
 * nextInt(3) yields 0, 1 or 2, matching the three restricted-area phrase suffixes.
 */
fun Resources.getMonsterRestrictedAreaSay() = getStringByName("monster_say_restricted_area_${Random().nextInt(3)}")

/**
 * On API 26 and up, an AdaptiveIconDrawable is split into its own two layers; any other drawable
 * is drawn over a plain white background, so legacy icons get an opaque tile.
 */
fun Context.toBitmapIcon(drawable: Drawable, fillImage: Boolean = false): Bitmap {
	val (background, foreground) = if (Akme.upperOrEqualTo26() && drawable is AdaptiveIconDrawable) {
		Pair(drawable.background, drawable.foreground)
	} else {
		Pair(ColorDrawable(Color.WHITE), drawable)
	}
	return this.toBitmapIcon(background, foreground, fillImage)
}

/**
 * Renders both layers into separate bitmaps, then composites them as rounded rectangles through
 * bitmap shaders in this order: a shadow shifted downward, the background, and the foreground on
 * top.
 */
fun Context.toBitmapIcon(backgroundDrawable: Drawable, foregroundDrawable: Drawable, fillImage: Boolean = false): Bitmap {
	// Draws the drawable into the bitmap, inset by padding inside a size x size area
	fun drawToBitmap(drawable: Drawable, bitmap: Bitmap, size: Int, padding: Int = 0) {
		val canvas = Canvas()
		// The drawable spans padding to size minus padding on both axes, e.g. size 100 and padding
		// 8 gives bounds 8..92.
		val end = size - padding
		drawable.setBounds(padding, padding, end, end)
		canvas.setBitmap(bitmap)
		drawable.draw(canvas)
	}

	val shadowColor = resources.getCompatColor(R.color.shadowColor)
	val shadowThickness = resources.toPx(2f).toFloat()
	val padding = resources.toPx(8f)
	val size = resources.getDimensionPixelSize(R.dimen.app_icon_size)
	// The border reserves four shadow thicknesses, half on each side, e.g. size 96 px and
	// thickness 2 px give borderSize 8 and iconSize 88.
	val borderSize = shadowThickness * 4
	val iconSize = (size.toFloat() - borderSize).toInt()
	val rect = RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
	// The corner radius is 16 dp converted to pixels by display density.
	val rx = resources.displayMetrics.density * 16f
	val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	shadowPaint.color = shadowColor
	val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	val background = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
	// CLAMP extends edge pixels past the bitmap, but the rounded rect drawn later stays within the
	// iconSize area that the layers fill.
	backgroundPaint.shader = BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
	val foreground = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
	foregroundPaint.shader = BitmapShader(foreground, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
	background.eraseColor(Color.TRANSPARENT)
	foreground.eraseColor(Color.TRANSPARENT)
	// Both layers are drawn at iconSize inside size-sized bitmaps, matching the rect; the
	// foreground is inset by padding unless fillImage is set.
	drawToBitmap(backgroundDrawable, background, iconSize)
	drawToBitmap(foregroundDrawable, foreground, iconSize, if (fillImage) 0 else padding)
	val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
	val canvas = Canvas()
	canvas.setBitmap(result)
	val save = canvas.save()
	// Half the border centres the tile. The first translate also moves down by shadowThickness for
	// the shadow, and the second undoes that shift, so with offset 4 and thickness 2 the shadow
	// sits at y 6 and the tile at y 4.
	val offset = borderSize / 2
	canvas.translate(offset, offset + shadowThickness)
	canvas.drawRoundRect(rect, rx, rx, shadowPaint)
	canvas.translate(0f, -shadowThickness)
	canvas.drawRoundRect(rect, rx, rx, backgroundPaint)
	canvas.drawRoundRect(rect, rx, rx, foregroundPaint)

	canvas.restoreToCount(save)
	return result
}

/**
 * Decodes in two passes: the first, with inJustDecodeBounds, fills only outWidth and outHeight,
 * which give the sample size, and the second decodes the pixels at that reduced size.
 */
fun String.decodeEfficientlyFile(w: Int, h: Int): Bitmap {
	val options = BitmapFactory.Options()
	options.inJustDecodeBounds = true
	BitmapFactory.decodeFile(this, options)

	// The sample size is a power of two that keeps the decoded image at least w by h when the
	// source is that large, so the result is not exactly the requested size.
	options.inSampleSize = options.calculateInSampleSize(w, h)
	options.inJustDecodeBounds = false

	return BitmapFactory.decodeFile(this, options)
}

/**
 * Decodes the file at this URI's path, keeps a top-left square whose side is the shorter edge, and
 * scales that edge to the target, e.g. a 400x300 image with h 150 keeps 300x300 and scales by 0.5
 * to 150x150.
 */
fun Uri.toIcon(w: Int, h: Int): Bitmap {
	val filePhoto = File(this.path)
	val bitmap = filePhoto.absolutePath.decodeEfficientlyFile(w, h)
	val (size, scale) = if (bitmap.width > bitmap.height) Pair(bitmap.height, h.toFloat() / bitmap.height)
	else Pair(bitmap.width, w.toFloat() / bitmap.width)
	val matrix = Matrix()
	matrix.postScale(scale, scale)
	val result = Bitmap.createBitmap(bitmap, 0, 0, size, size, matrix, true)
	// createBitmap can return the source itself, so the source is recycled only when a distinct
	// bitmap came back.
	if (result !== bitmap) bitmap.recycle()
	return result
}

/**
 * Applies the same square crop and scale as Uri.toIcon, plus a rotation from the stored EXIF
 * orientation; any other orientation value means no rotation.
 */
fun PhotoAlbum.toIcon(w: Int, h: Int): Bitmap {
	val bitmap = file.decodeEfficientlyFile(w, h)
	val (size, scale) = if (bitmap.width > bitmap.height) Pair(bitmap.height, h.toFloat() / bitmap.height)
	else Pair(bitmap.width, w.toFloat() / bitmap.width)
	val angle = when (orientation) {
		ExifOrientation.OrientationRotate90 -> 90f
		ExifOrientation.OrientationRotate180 -> 180f
		ExifOrientation.OrientationRotate270 -> 270f
		else -> 0f
	}
	val matrix = Matrix()
	matrix.postScale(scale, scale)
	// Rotation is applied after the scale, so it turns the already scaled square.
	matrix.postRotate(angle)
	val result = Bitmap.createBitmap(bitmap, 0, 0, size, size, matrix, true)
	if (result !== bitmap) bitmap.recycle()
	return result
}

/**
 * A path template is decoded from the file named by data, and a text template renders data itself
 * as a bitmap. The result is resized to width w with its proportion kept: scale holds the target
 * height in whole pixels, e.g. a 400x200 source with w 100 gives height 50.
 */
fun TemplatePaint.toIcon(w: Int, h: Int): Bitmap {
	val bitmap = when (templateType) {
		TemplatePaintType.PathTemplatePaintType -> data.decodeEfficientlyFile(w, h)
		TemplatePaintType.TextTemplatePaintType -> data.toBitmap()
	}

	val scale = bitmap.height * w / bitmap.width
	val matrix = Matrix()
	matrix.postScale(w.toFloat() / bitmap.width, scale.toFloat() / bitmap.height)
	val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
	if (result !== bitmap) bitmap.recycle()
	return result
}

/**
 * Doubles the sample size while half of each dimension divided by it still meets the request, e.g.
 * 4000x3000 with 500x500 steps 1, 2, 4 and stops at 4, decoding to 1000x750. It returns 1 when the
 * image already fits.
 */
fun BitmapFactory.Options.calculateInSampleSize(reqWidth: Int, reqHeight: Int): Int {
	// Raw height and width of image
	val height = this.outHeight
	val width = this.outWidth
	var inSampleSize = 1

	if (height > reqHeight || width > reqWidth) {
		val halfHeight = height / 2
		val halfWidth = width / 2

		// Calculate the largest inSampleSize value that is a power of 2 and keeps both
		// height and width larger than the requested height and width.
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
			inSampleSize *= 2
		}
	}

	return inSampleSize
}

/**
 * Draws the text at a fixed 500 px size in light grey onto a bitmap sized to the measured text;
 * the baseline is the negated ascent so glyphs start at the top edge, and adding 0.5 rounds sizes
 * to the nearest pixel. Callers must pass non-empty text, since an empty string measures to width
 * 0 and createBitmap throws on a zero width.
 */
fun String.toBitmap(): Bitmap {
	val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	textPaint.textSize = 500f
	textPaint.color = Color.LTGRAY
	textPaint.textAlign = Paint.Align.LEFT

	val baseline = -textPaint.ascent()
	val width = (textPaint.measureText(this) + 0.5f).toInt()
	val height = (baseline + textPaint.descent() + 0.5f).toInt()
	val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
	val canvas = Canvas(image)
	canvas.drawText(this, 0f, baseline, textPaint)

	return image
}

/**
 * These names are built from kid.color, so each colour value in use needs matching monster_,
 * colorTheme and color_monster_ resources.
 */
fun Kid.getMonsterName() = "monster_$color"

fun Kid.getThemeColor() = "colorTheme$color"

fun Kid.getMonster() = Monster.toMonster(color)

fun Resources.getThemeColor(kid: Kid) = getColorByName(kid.getThemeColor())

fun Resources.getThemeColor(theme: Int) = getColorByName("colorTheme$theme")

fun Resources.getThemeDarkColor(theme: Int) = getColorByName("colorDarkTheme$theme")

fun Resources.getMonsterDrawableId(kid: Kid) = getDrawableIdByName(kid.getMonsterName())

fun Resources.getMonsterDrawableBannerId(color: Int) = getDrawableIdByName("monster_banner_$color")

fun Resources.getMonsterDrawableId(theme: Int) = getDrawableIdByName("monster_$theme")

fun Resources.getMonsterName(kid: Kid) = getStringByName("color_monster_${kid.color}")

fun Resources.getHi(kid: Kid): String {
	// Picks one of four greetings, hi_kid_0 to hi_kid_3, and fills its format argument with the
	// kid's name.
	val resId = getStringIdByName("hi_kid_${Random().nextInt(4)}")
	return getString(resId, kid.name)
}

/**
 * On API 24 and up, opens the preferred-settings screen if some activity resolves it and otherwise
 * the default-apps settings page. Any exception thrown in that block goes to the failure branch of
 * fold, which uses the chooser route; below API 24 the chooser route is used directly.
 */
fun Activity.setDefaultLauncher() {
	if (Akme.upperOrEqualTo24()) {
		Try {
			// Try to do it a nicer way (Android N and up only)
			val preferredSettings = Intent("com.android.settings.PREFERRED_SETTINGS")
			preferredSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

			// Check if any apps can handle it
			val resolved = packageManager.resolveActivity(preferredSettings, 0)
			if (resolved != null) {
				startActivity(preferredSettings)
			} else {
				// Fall back to the default apps settings page
				startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
			}
		}.fold({ resetPreferredLauncherAndOpenChooser() }, {})

	} else {
		resetPreferredLauncherAndOpenChooser()
	}
}

/**
 * Enables the ResetLauncher component, starts a HOME intent in a new task, then returns the
 * component to its default enabled state. The component is enabled only around that startActivity
 * call, and DONT_KILL_APP keeps this process running through both state changes.
 */
fun Activity.resetPreferredLauncherAndOpenChooser() {
	val packageManager = this.packageManager
	val componentName = ComponentName(this, ResetLauncher::class.java)
	packageManager.setComponentEnabledSetting(
		componentName,
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		PackageManager.DONT_KILL_APP
	)

	val selector = Intent(Intent.ACTION_MAIN)
	selector.addCategory(Intent.CATEGORY_HOME)
	selector.flags = Intent.FLAG_ACTIVITY_NEW_TASK
	startActivity(selector)

	packageManager.setComponentEnabledSetting(
		componentName,
		PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
		PackageManager.DONT_KILL_APP
	)
}

/**
 * Each state helper wraps a ViewItemState in a new ViewState and posts it; success defaults to not
 * empty, and failed may carry a null cause.
 */
fun State<ViewState>.waiting() {
	postValue(ViewState(ViewItemState.WaitingViewState))
}

fun State<ViewState>.success(empty: Boolean = false) {
	postValue(ViewState(ViewItemState.SuccessViewState(empty)))
}

fun State<ViewState>.failed(ex: Throwable? = null) {
	postValue(ViewState(ViewItemState.FailedViewState(ex)))
}

/**
 * Every value other than Girl gets the boy icon.
 */
fun KidSex.getIcon() = if (this == KidSex.Girl) R.drawable.ic_girl_black_24dp else R.drawable.ic_boy_black_24dp

/**
 * Checks subclasses in order and defaults to the resume-launcher icon for any action not listed,
 * such as CaptureVideoAction or DrawPictureAction; LaunchPhotoEditorAction and LaunchPaintAction
 * reuse the camera icon.
 */
fun EventAction.getIcon(): Int {
	var icon = R.drawable.ic_action_resume_launcher_white_24dp
	if (this is EventAction.LaunchAppAction) {
		icon = R.drawable.ic_action_launch_app_white_24dp
	} else if (this is EventAction.LaunchCameraAction) {
		icon = R.drawable.ic_action_launch_camera_white_24dp
	} else if (this is EventAction.LaunchVideoAction) {
		icon = R.drawable.ic_action_launch_video_white_24dp
	} else if (this is EventAction.LaunchPhotoEditorAction) {
		icon = R.drawable.ic_action_launch_camera_white_24dp
	} else if (this is EventAction.LaunchPaintAction) {
		icon = R.drawable.ic_action_launch_camera_white_24dp
	} else if (this is EventAction.TakePhotoAction) {
		icon = R.drawable.ic_action_take_photo_white_24dp
	} else if (this is EventAction.WatchVideoAction) {
		icon = R.drawable.ic_action_watch_video_white_24dp
	} else if (this is EventAction.TurnOffScreenAction) {
		icon = R.drawable.ic_action_turn_off_white_24dp
	} else if (this is EventAction.TurnOnScreenAction) {
		icon = R.drawable.ic_action_turn_on_screen_white_24dp
	} else if (this is EventAction.ResumeLauncherAction) {
		icon = R.drawable.ic_action_resume_launcher_white_24dp
	} else if (this is EventAction.AppKilledAction) {
		icon = R.drawable.ic_action_app_killed_white_24dp
	} else if (this is EventAction.LaunchAlbumAction) {
		icon = R.drawable.ic_action_launch_album_white_24dp
	} else if (this is EventAction.LaunchKidPreferencesAction) {
		icon = R.drawable.ic_action_launch_kid_preferences_white_24dp
	} else if (this is EventAction.DestroyLauncherAction) {
		icon = R.drawable.ic_action_destroy_white_24dp
	} else if (this is EventAction.ParentalControlAccessByPINAction) {
		icon = R.drawable.ic_action_parental_control_white_24dp
	} else if (this is EventAction.RestrictedAccessAction) {
		icon = R.drawable.ic_action_restricted_white_24dp
	} else if (this is EventAction.UnrestrictedAccessAction) {
		icon = R.drawable.ic_action_unrestricted_white_24dp
	} else if (this is EventAction.AddTimeTodayAction) {
		icon = R.drawable.ic_action_addtime_white_24dp
	}
	return icon
}

/**
 * Formats one history line per action, with color as the first argument of every template and
 * kidName, data or packageName only where a template needs them; actions with no branch give an
 * empty string. The launch actions share one template and differ only in the app label, which
 * comes from data for LaunchAppAction.
 */
fun EventAction.getText(resources: Resources, color: String, kidName: String, data: String, packageName: String): String =
	when {
		this is EventAction.LaunchAppAction -> {
			resources.getString(R.string.launch_app_action, color, kidName, data)
		}
		this is EventAction.LaunchCameraAction -> {
			resources.getString(R.string.launch_app_action, color, kidName, resources.getString(R.string.camera))
		}
		this is EventAction.LaunchPaintAction -> {
			resources.getString(R.string.launch_app_action, color, kidName, resources.getString(R.string.paint))
		}
		this is EventAction.LaunchPhotoEditorAction -> {
			resources.getString(R.string.launch_app_action, color, kidName, resources.getString(R.string.photo_editor))
		}
		this is EventAction.LaunchVideoAction -> {
			resources.getString(R.string.launch_app_action, color, kidName, resources.getString(R.string.videos))
		}
		this is EventAction.TakePhotoAction -> {
			resources.getString(R.string.take_photo_action, color, kidName)
		}
		this is EventAction.WatchVideoAction -> {
			resources.getString(R.string.watch_video_action, color, kidName)
		}
		this is EventAction.TurnOffScreenAction -> resources.getString(R.string.turn_off_action, color)
		this is EventAction.TurnOnScreenAction -> resources.getString(R.string.turn_on_action, color)
		this is EventAction.ResumeLauncherAction -> resources.getString(R.string.resume_launcher_action, color)
		this is EventAction.AppKilledAction -> {
			// data and packageName are joined with a space to fill a single template slot.
			resources.getString(R.string.app_killed_action, color, "$data $packageName")
		}
		this is EventAction.LaunchAlbumAction -> {
			resources.getString(R.string.launch_album_action, color, kidName)
		}
		this is EventAction.LaunchKidPreferencesAction -> resources.getString(R.string.launch_kid_preferences_action, color)
		this is EventAction.DestroyLauncherAction -> resources.getString(R.string.destroy_launcher_action, color)
		this is EventAction.ParentalControlAccessByPINAction -> {
			resources.getString(R.string.parental_control_pin_action, color)
		}
		this is EventAction.RestrictedAccessAction -> resources.getString(R.string.restricted_action, color)
		this is EventAction.UnrestrictedAccessAction -> resources.getString(R.string.unrestricted_action, color)
		this is EventAction.AddTimeTodayAction -> resources.getString(R.string.add_time_action, color, data)
		this is EventAction.CaptureVideoAction -> resources.getString(R.string.capture_video_action, color, kidName)
		this is EventAction.DrawPictureAction -> resources.getString(R.string.draw_picture_action, color, kidName)
		this is EventAction.TemplatePaintCreatedAction -> resources.getString(R.string.template_created_action, color)
		this is EventAction.PhotoEditedAction -> resources.getString(R.string.photo_edited_action, color, kidName)
		else -> ""
	}

/**
 * The colour cycles through six theme entries by id, e.g. id 14 gives colorTheme2; getColorStr
 * reads the same name as a string resource.
 */
fun EventAction.getColor(resources: Resources) = resources.getColorByName("colorTheme${id % 6}")

fun EventAction.getColorStr(resources: Resources) = resources.getStringByName("colorTheme${id % 6}")

/**
 * Today, yesterday and two days ago get fixed labels, and older dates fall back to day and month.
 */
fun Resources.getGalleryDateName(current: Date): String {
	val date = Calendar.getInstance()
	date.time = current
	return if (date.isToday()) getString(R.string.today)
	else if (date.isYesterday()) getString(R.string.yesterday)
	else if (date.is2DayAgo()) getString(R.string.two_day_ago)
	else date.getDayAndMonthString(this)
}

/**
 * Returns an empty string when prev is on the same day as current, which lets a list label only
 * the first item of each day; a null prev always yields a label.
 */
fun Resources.getGalleryDateName(current: Date, prev: Date?) = run {
	var value = ""
	val date = Calendar.getInstance()
	date.time = current
	var isSameDay = false
	if (prev != null) {
		val prevDate = Calendar.getInstance()
		prevDate.time = prev

		isSameDay = date.isSameDay(prevDate)
	}
	if (!isSameDay) value = getGalleryDateName(current)
	value
}

/**
 * Uses the PlayState.Finishing phrases with the kid's own messages and colours the warning with
 * the kid's theme.
 */
fun Context.showWarning10Minutes(kid: Kid) {
	val message = resources.getMonsterSay(PlayState.Finishing, kid.parentMessages, kid.onlyMyMessages)
	this.showWarning(
		"com.bramerex.warning_10_minutes",
		message,
		resources.getThemeColor(kid),
		kid.color
	)
}

/**
 * With no kid, falls back to the plain not-allowed text, the theme 0 colour and colour id 0.
 */
fun Context.showWarningAppKilled(kid: Kid?) {
	if (kid != null) {
		val message = resources.getMonsterSay(TypeMessage.AppNotAllowedTypeMessage, kid.parentMessages, kid.onlyMyMessages)
		this.showWarning(
			"com.bramerex.warning_app_killed",
			message,
			resources.getThemeColor(kid),
			kid.color
		)
	} else {
		val message = resources.getString(R.string.app_not_allowed)
		this.showWarning(
			"com.bramerex.warning_app_killed",
			message,
			resources.getCompatColor(R.color.colorTheme0),
			0
		)
	}
}

/**
 * Always sends the fixed time-finished string; parent messages are not consulted here, unlike the
 * other warnings.
 */
fun Context.showWarningTimeFinished(kid: Kid) {
	val message = resources.getString(R.string.time_finished)
	this.showWarning(
		"com.bramerex.warning_time_finished",
		message,
		resources.getThemeColor(kid),
		kid.color
	)
}

/**
 * The resting time picks the message type through toTypeMessage, and its id is added to the
 * broadcast as an extra.
 */
fun Context.showWarningRestingTime(kid: Kid, restingTime: RestingTime) {
	val message = resources.getMonsterSay(restingTime.toTypeMessage(), kid.parentMessages, kid.onlyMyMessages)
	this.showWarning(
		"com.bramerex.warning_resting_time",
		message,
		resources.getThemeColor(kid),
		kid.color,
		restingTime.id
	)
}

/**
 * Sends each warning as a broadcast carrying the message, the resolved colour int and the colour
 * id; restingTimeWarningKey is present only when an id is given, so receivers must treat it as
 * optional.
 */
fun Context.showWarning(action: String, message: String, color: Int, colorId: Int, restingTimeId: String? = null) {
	sendBroadcast(Intent(action).apply {
		putExtra("messageWarningKey", message)
		putExtra("colorWarningKey", color)
		putExtra("colorIdWarningKey", colorId)
		if (restingTimeId != null) putExtra("restingTimeWarningKey", restingTimeId)
	})
}

/**
 * Sends the state's id rather than the enum value itself.
 */
fun Context.updatePlayStateBroadcast(playState: PlayState) {
	val intent = Intent("com.bramerex.play_state")
	intent.putExtra("playStateKey", playState.id)
	sendBroadcast(intent)
}

/**
 * The list is converted to an array so it can travel as a String[] extra.
 */
fun Context.loadAppsBroadcast(apps: List<String>) {
	sendBroadcast(Intent("com.bramerex.load_apps").apply {
		putExtra("appsKey", apps.toTypedArray())
	})
}

fun Context.loadVideoAppBroadcast() {
	sendBroadcast(Intent("com.bramerex.video_app"))
}

/**
 * Logs each event as a createEvent(...) line built from the action's class name and the three
 * components from extractHour.
 */
fun List<Event>.printForTests() {
	this.forEach {
		val time = it.time.extractHour()
		"createEvent(${it.actionType.javaClass.simpleName}, ${time.a}, ${time.b}, ${time.c}),".logD()
	}
}

/**
 * Maps a percentage to one of nine alarm icons, where the first two bands are 10 wide and the
 * later ones 12, e.g. 50 gives icon 4; any value of 92 or more, including above 100, gives icon 8,
 * and negative values give icon 0.
 */
fun Int.getVectorDrawableByPercent() =
	when {
		this < 10 -> R.drawable.ic_alarm_0_black_24dp
		this < 20 -> R.drawable.ic_alarm_1_black_24dp
		this < 32 -> R.drawable.ic_alarm_2_black_24dp
		this < 44 -> R.drawable.ic_alarm_3_black_24dp
		this < 56 -> R.drawable.ic_alarm_4_black_24dp
		this < 68 -> R.drawable.ic_alarm_5_black_24dp
		this < 80 -> R.drawable.ic_alarm_6_black_24dp
		this < 92 -> R.drawable.ic_alarm_7_black_24dp
		else -> R.drawable.ic_alarm_8_black_24dp
	}

/**
 * Starts the AppLovin SDK that the ad managers use; no ad is loaded or shown here.
 */
fun Context.initializeAds() {
	AppLovinSdk.initializeSdk(this)
}
