/*
 * Defines extension functions on FirebaseAnalytics that each report one user action as an
 * analytics event. Every function builds a fresh Bundle, copies its arguments into it under fixed
 * string keys (often turning booleans or enum values into fixed strings), and passes it to
 * logEvent with a fixed event name. Many send an empty Bundle, so the event carries only its name.
 * No state is kept between calls and no call order is required. Renaming a function changes
 * nothing that is sent, but changing an event or key string changes what the backend receives.
 */
package akme

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.models.Application
import com.bramerex.models.KidSex
import com.bramerex.models.StorageVideo
import com.bramerex.models.TypeApplication

/**
 * Logs the standard SELECT_CONTENT event with fixed ITEM_ID, ITEM_NAME and CONTENT_TYPE values, so
 * every call sends identical data whoever the caller is.
 */
fun FirebaseAnalytics.sample() {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "test_id")
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "test_name")
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
    logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
}

/**
 * Records the result of a PIN entry as the boolean parameter "ok" on the "pin" event.
 */
fun FirebaseAnalytics.pin(ok: Boolean) {
    val bundle = Bundle()
    bundle.putBoolean("ok", ok)
    logEvent("pin", bundle)
}

fun FirebaseAnalytics.monsterSelected(id: Int) {
    val bundle = Bundle()
    bundle.putInt("monster", id)
    logEvent("monster_selected", bundle)
}

/**
 * Uses the same event name "pause" as the Boolean overload below but sends a "type" string instead
 * of "pause" and "remote" flags, so "pause" events arrive with either parameter shape. A call with
 * no arguments resolves to the Boolean overload, because this one has no default for code.
 */
fun FirebaseAnalytics.pause(code: String) {
    val bundle = Bundle()
    bundle.putString("type", code)
    logEvent("pause", bundle)
}

/**
 * Copies the name, package name and class name of the Application so that the opened app can be
 * identified in the event.
 */
fun FirebaseAnalytics.openApp(app: Application) {
    val bundle = Bundle()
    bundle.putString("name", app.name)
    bundle.putString("package_name", app.packageName)
    bundle.putString("class_name", app.className)
    logEvent("open_app", bundle)
}

fun FirebaseAnalytics.openGallery() {
    logEvent("open_gallery", Bundle())
}

fun FirebaseAnalytics.openVideo() {
    logEvent("open_video", Bundle())
}

fun FirebaseAnalytics.openSettings() {
    logEvent("open_settings", Bundle())
}

/**
 * The event name differs from the function name: it logs "set_default_launcher", with the caller's
 * init flag stored as on_init_app.
 */
fun FirebaseAnalytics.openDefaultLauncher(init: Boolean) {
    val bundle = Bundle()
    bundle.putBoolean("on_init_app", init)
    logEvent("set_default_launcher", bundle)
}

fun FirebaseAnalytics.openWizardInline() {
    logEvent("wizard_inline_showed", Bundle())
}

/**
 * time is sent as given, with no unit conversion; remote defaults to false, so addTime(15) logs
 * time=15 and remote=false.
 */
fun FirebaseAnalytics.addTime(time: Int, remote: Boolean = false) {
    val bundle = Bundle()
    bundle.putInt("time", time)
    bundle.putBoolean("remote", remote)
    logEvent("add_time", bundle)
}

/**
 * With both defaults, pause() logs pause=false and remote=false; each flag must be passed
 * explicitly to be reported as true.
 */
fun FirebaseAnalytics.pause(pause: Boolean = false, remote: Boolean = false) {
    val bundle = Bundle()
    bundle.putBoolean("pause", pause)
    bundle.putBoolean("remote", remote)
    logEvent("pause", bundle)
}

fun FirebaseAnalytics.resetTime() {
    logEvent("reset_time", Bundle())
}

fun FirebaseAnalytics.goToGooglePlay() {
    logEvent("google_play", Bundle())
}

fun FirebaseAnalytics.goToAndroidSettings() {
    logEvent("android_settings", Bundle())
}

/**
 * Logs the new value of the kill-apps setting as change_to under the event
 * "change_restrictions_kill_apps".
 */
fun FirebaseAnalytics.reloadKillingApps(killingApps: Boolean) {
    val bundle = Bundle()
    bundle.putBoolean("change_to", killingApps)
    logEvent("change_restrictions_kill_apps", bundle)
}

/**
 * The package name is passed through unchanged as the only parameter.
 */
fun FirebaseAnalytics.appKilled(packageName: String) {
    val bundle = Bundle()
    bundle.putString("package_name", packageName)
    logEvent("app_killed", bundle)
}

/**
 * The back flag becomes "back" or "front", so takePhoto(false) logs facing="front". The literal
 * "content_type" key is the same string as FirebaseAnalytics.Param.CONTENT_TYPE used by addPhoto,
 * so both end up in one parameter.
 */
fun FirebaseAnalytics.takePhoto(back: Boolean) {
    val bundle = Bundle()
    bundle.putString("content_type", "image")
    bundle.putString("facing", if (back) "back" else "front")
    logEvent("camera_take_photo", bundle)
}

fun FirebaseAnalytics.captureVideo(back: Boolean) {
    val bundle = Bundle()
    bundle.putString("content_type", "video")
    bundle.putString("facing", if (back) "back" else "front")
    logEvent("camera_capture_video", bundle)
}

/**
 * Records the facing being switched to, not the one left: toggleFacing(true) logs
 * change_to="back".
 */
fun FirebaseAnalytics.toggleFacing(back: Boolean) {
    val bundle = Bundle()
    bundle.putString("change_to", if (back) "back" else "front")
    logEvent("camera_toggle_facing", bundle)
}

/**
 * toggleShot(false) logs change_to="video" under "camera_toggle_shot_camera"; true gives "photo".
 */
fun FirebaseAnalytics.toggleShot(photo: Boolean) {
    val bundle = Bundle()
    bundle.putString("change_to", if (photo) "photo" else "video")
    logEvent("camera_toggle_shot_camera", bundle)
}

/**
 * The when is used as a value, so it must cover every StorageVideo case. Adding a case stops this
 * and the matching when in addVideo, removeVideo and changeNameVideo from compiling until each
 * gets a branch. Here AlbumStorageVideo is reported as "kid", while the other three functions
 * report it as "album".
 */
fun FirebaseAnalytics.playVideo(storageType: StorageVideo) {
    val bundle = Bundle()
    bundle.putString("storage", when (storageType) {
        StorageVideo.LocalStorageVideo -> "local"
        StorageVideo.InternetStorageVideo -> "internet"
        StorageVideo.AlbumStorageVideo -> "kid"
    })
    logEvent("play_video", bundle)
}

fun FirebaseAnalytics.openPreferencesParentalControl() {
    logEvent("open_pref_parental_control", Bundle())
}

fun FirebaseAnalytics.openPreferencesCustomize() {
    logEvent("open_pref_customize", Bundle())
}

fun FirebaseAnalytics.openPreferencesSummary() {
    logEvent("open_pref_summary", Bundle())
}

fun FirebaseAnalytics.openPreferencesSummaryMonth() {
    logEvent("open_pref_summary_month", Bundle())
}

fun FirebaseAnalytics.openPreferencesAppsDialog() {
    logEvent("open_pref_apps_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesVideosAppsDialog() {
    logEvent("open_pref_videos_apps_dialog", Bundle())
}

/**
 * Logs "open_pref_kl_apps_dialog", so reports must be searched by that string rather than by the
 * function name.
 */
fun FirebaseAnalytics.openPreferencesBrameRexAppsDialog() {
    logEvent("open_pref_kl_apps_dialog", Bundle())
}

fun FirebaseAnalytics.openAboutDialog() {
    logEvent("open_about_dialog", Bundle())
}

fun FirebaseAnalytics.openQRDialog() {
    logEvent("open_qr_dialog", Bundle())
}

fun FirebaseAnalytics.openPaintBrushDialog() {
    logEvent("open_paint_brush_dialog", Bundle())
}

fun FirebaseAnalytics.openPaintColorDialog() {
    logEvent("open_paint_color_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesTimeLimitDialog() {
    logEvent("open_pref_time_limit_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesPinDialog() {
    logEvent("open_pref_pin_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesKidInfoDialog() {
    logEvent("open_pref_kid_info_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesPermissionsDialog() {
    logEvent("open_pref_permissions_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesManagePhotosDialog() {
    logEvent("open_pref_manage_photos_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesManageVideosDialog() {
    logEvent("open_pref_manage_video_dialog", Bundle())
}

fun FirebaseAnalytics.openPreferencesManageGroupDialog() {
    logEvent("open_pref_manage_group_dialog", Bundle())
}

fun FirebaseAnalytics.openRatingDialog() {
    logEvent("open_rating_dialog", Bundle())
}

fun FirebaseAnalytics.newVersionDialog() {
    logEvent("new_version_dialog", Bundle())
}

fun FirebaseAnalytics.goToRating() {
    logEvent("go_to_rating", Bundle())
}

fun FirebaseAnalytics.dismissRating() {
    logEvent("dismiss_rating", Bundle())
}

fun FirebaseAnalytics.openOnlineVideosDialog() {
    logEvent("open_online_videos_dialog", Bundle())
}

/**
 * Always sends the fixed value "big_buck_bunny" as the video parameter of "online_video_added".
 */
fun FirebaseAnalytics.bigBuckBunnyAdded() {
    val bundle = Bundle()
    bundle.putString("video", "big_buck_bunny")
    logEvent("online_video_added", bundle)
}

/**
 * "show" is a boolean here, while appChanged and brameRexAppChanged put a string under the same
 * key.
 */
fun FirebaseAnalytics.photosScreenChanged(show: Boolean) {
    val bundle = Bundle()
    bundle.putBoolean("show", show)
    logEvent("changed_photos_screen", bundle)
}

fun FirebaseAnalytics.videosScreenChanged(show: Boolean) {
    val bundle = Bundle()
    bundle.putBoolean("show", show)
    logEvent("changed_videos_screen", bundle)
}

fun FirebaseAnalytics.openDailyStatDialog() {
    logEvent("open_pref_daily_stat_dialog", Bundle())
}

/**
 * "show" holds "added" or "removed"; for example, appChanged(false, app) logs show="removed" plus
 * the app's package_name and name.
 */
fun FirebaseAnalytics.appChanged(added: Boolean, app: Application) {
    val bundle = Bundle()
    bundle.putString("show", if (added) "added" else "removed")
    bundle.putString("package_name", app.packageName)
    bundle.putString("name", app.name)
    logEvent("app_changed", bundle)
}

/**
 * Unlike appChanged, no added or removed marker is sent, only the app's package name and name.
 */
fun FirebaseAnalytics.videoAppChanged(app: Application) {
    val bundle = Bundle()
    bundle.putString("package_name", app.packageName)
    bundle.putString("name", app.name)
    logEvent("video_app_changed", bundle)
}

/**
 * Sends app.app.code as "app" under the event "kids_launcher_app_changed"; no other field of the
 * wrapped application is logged.
 */
fun FirebaseAnalytics.brameRexAppChanged(added: Boolean, app: TypeApplication.KidLauncherApplication) {
    val bundle = Bundle()
    bundle.putString("show", if (added) "added" else "removed")
    bundle.putString("app", app.app.code)
    logEvent("kids_launcher_app_changed", bundle)
}

/**
 * The photo and template add and remove events all tag content_type "image" and differ only in
 * event name.
 */
fun FirebaseAnalytics.addPhoto() {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
    logEvent("photo_added", bundle)
}

fun FirebaseAnalytics.removePhoto() {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
    logEvent("photo_removed", bundle)
}

fun FirebaseAnalytics.addTemplate() {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
    logEvent("template_added", bundle)
}

fun FirebaseAnalytics.removeTemplate() {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
    logEvent("template_removed", bundle)
}

/**
 * The when over KidSex is exhaustive, so a new KidSex value needs a branch here; DoesNotMatter is
 * reported as "not_matter".
 */
fun FirebaseAnalytics.sexChanged(sex: KidSex) {
    val bundle = Bundle()
    bundle.putString("changed_to", when (sex) {
        KidSex.Boy -> "boy"
        KidSex.Girl -> "girl"
        KidSex.DoesNotMatter -> "not_matter"
    })

    logEvent("kid_sex_changed", bundle)
}

/**
 * limitForDays(true) logs type="for_days", and false logs type="individually".
 */
fun FirebaseAnalytics.limitForDays(isSetForDays: Boolean) {
    val bundle = Bundle()
    bundle.putString("type", if (isSetForDays) "for_days" else "individually")
    logEvent("limit_days", bundle)
}

fun FirebaseAnalytics.pinChanged() {
    logEvent("pin_changed", Bundle())
}

fun FirebaseAnalytics.timelineEvents() {
    logEvent("timeline_events", Bundle())
}

fun FirebaseAnalytics.usageApps() {
    logEvent("usage_apps", Bundle())
}

/**
 * Uses the same storage mapping and content_type "video" as removeVideo and changeNameVideo, so
 * the three events differ only in name.
 */
fun FirebaseAnalytics.addVideo(storageType: StorageVideo) {
    val bundle = Bundle()
    bundle.putString("storage", when (storageType) {
        StorageVideo.LocalStorageVideo -> "local"
        StorageVideo.InternetStorageVideo -> "internet"
        StorageVideo.AlbumStorageVideo -> "album"
    })
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")

    logEvent("video_added", bundle)
}

fun FirebaseAnalytics.removeVideo(storageType: StorageVideo) {
    val bundle = Bundle()
    bundle.putString("storage", when (storageType) {
        StorageVideo.LocalStorageVideo -> "local"
        StorageVideo.InternetStorageVideo -> "internet"
        StorageVideo.AlbumStorageVideo -> "album"
    })
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")

    logEvent("video_removed", bundle)
}

/**
 * The group events send no group details, only the event name.
 */
fun FirebaseAnalytics.removeGroup() {
    logEvent("group_removed", Bundle())
}

fun FirebaseAnalytics.changeNameVideo(storageType: StorageVideo) {
    val bundle = Bundle()
    bundle.putString("storage", when (storageType) {
        StorageVideo.LocalStorageVideo -> "local"
        StorageVideo.InternetStorageVideo -> "internet"
        StorageVideo.AlbumStorageVideo -> "album"
    })
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")

    logEvent("video_name_changed", bundle)
}

fun FirebaseAnalytics.addGroup() {
    logEvent("group_added", Bundle())
}

fun FirebaseAnalytics.changeNameGroup() {
    logEvent("group_name_changed", Bundle())
}

fun FirebaseAnalytics.openWizard() {
    logEvent("open_wizard", Bundle())
}

fun FirebaseAnalytics.openPurchase() {
    logEvent("open_purchase", Bundle())
}

/**
 * The open, discard and install promoted-app events all use the key "code", so the three can be
 * matched per promoted app.
 */
fun FirebaseAnalytics.openAppPromoted(code: String) {
    val bundle = Bundle()
    bundle.putString("code", code)

    logEvent("open_app_promoted", bundle)
}

fun FirebaseAnalytics.openRemote() {
    logEvent("open_remote", Bundle())
}

fun FirebaseAnalytics.openColorByNumberList() {
    logEvent("color_by_number_list", Bundle())
}

fun FirebaseAnalytics.openPhotoEditorList() {
    logEvent("open_photo_editor_list", Bundle())
}

fun FirebaseAnalytics.openPhotoEditor() {
    logEvent("open_photo_editor", Bundle())
}

fun FirebaseAnalytics.openPaintList() {
    logEvent("open_paint_list", Bundle())
}

fun FirebaseAnalytics.openPaint() {
    logEvent("open_paint", Bundle())
}

fun FirebaseAnalytics.openColorByNumber() {
    logEvent("open_color_by_number", Bundle())
}

fun FirebaseAnalytics.photoEditorSaveImage() {
    logEvent("photo_editor_save_image", Bundle())
}

fun FirebaseAnalytics.paintSaveImage() {
    logEvent("paint_save_image", Bundle())
}

fun FirebaseAnalytics.paintSaveTemplate() {
    logEvent("paint_save_template", Bundle())
}

/**
 * The photo editor tool events carry no parameters; each tool is told apart only by its event
 * name.
 */
fun FirebaseAnalytics.photoEditorCreateText() {
    logEvent("photo_editor_create_text", Bundle())
}

fun FirebaseAnalytics.photoEditorBrushSize() {
    logEvent("photo_editor_brush_size", Bundle())
}

fun FirebaseAnalytics.photoEditorBrushColor() {
    logEvent("photo_editor_brush_color", Bundle())
}

fun FirebaseAnalytics.photoEditorBrushOpacity() {
    logEvent("photo_editor_brush_opacity", Bundle())
}

fun FirebaseAnalytics.photoEditorBrushEraser() {
    logEvent("photo_editor_brush_eraser", Bundle())
}

fun FirebaseAnalytics.photoEditorEmoji() {
    logEvent("photo_editor_emoji", Bundle())
}

fun FirebaseAnalytics.photoEditorSticker() {
    logEvent("photo_editor_sticker", Bundle())
}

fun FirebaseAnalytics.photoEditorFilter() {
    logEvent("photo_editor_filter", Bundle())
}

/**
 * Sends the same "code" key as openAppPromoted, under the event "discard_app_promoted".
 */
fun FirebaseAnalytics.discardAppPromoted(code: String) {
    val bundle = Bundle()
    bundle.putString("code", code)

    logEvent("discard_app_promoted", bundle)
}

/**
 * Sends the same "code" key as openAppPromoted, under the event "install_app_promoted".
 */
fun FirebaseAnalytics.installAppPromoted(code: String) {
    val bundle = Bundle()
    bundle.putString("code", code)

    logEvent("install_app_promoted", bundle)
}
