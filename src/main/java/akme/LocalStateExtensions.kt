/*
 * Context extension functions that keep app settings and small pieces of state in private
 * SharedPreferences files, one getter and one setter per key. Each getter returns a fixed default
 * when its key is absent. Each setter commits with apply(), so the new value can be read back at
 * once while the disk write happens in the background. Several files hold more than one key:
 * "camera", "hide_rating", "external_videos" and "keys". The swap, add and increment helpers read
 * the current value first and then write the result.
 */
package akme

import android.content.Context

import com.bramerex.models.ReloadUi
import com.bramerex.models.RestingTime

import java.util.Date

/**
 * Only membership of 104 is tested against this list. As written it does not contain 104, so
 * isNewVersionCodeWithMessage returns false whatever version code is stored.
 */
val codeVersionWithMessage = listOf(51, 56,75, 82,92,93,94,99)

/**
 * True only when 104 is in the list and the stored code differs from 104. A fresh install stores
 * 0, so once 104 is listed the check passes until setVersionCode runs.
 */
fun Context.isNewVersionCodeWithMessage() =
        codeVersionWithMessage.contains(104) && getVersionCode() != 104

fun Context.getVersionCode(): Int = getSharedPreferences("com.bramerex.version_code", Context.MODE_PRIVATE).getInt("version_code", 0)
/**
 * Takes no argument and always records 104, which makes the check above false from then on.
 */
fun Context.setVersionCode() = getSharedPreferences("com.bramerex.version_code", Context.MODE_PRIVATE).edit().putInt("version_code", 104).apply()

fun Context.getAdType(): Int = getSharedPreferences("com.bramerex.ad_type", Context.MODE_PRIVATE).getInt("ad_type", 0)
/**
 * Toggles between 0 and 1 by reading getAdType first. 0 becomes 1 and 1 becomes 0; any other
 * stored value also becomes 1.
 */
fun Context.swapAdType() = getSharedPreferences("com.bramerex.ad_type", Context.MODE_PRIVATE).edit().putInt("ad_type", if (getAdType() == 0) 1 else 0).apply()

/**
 * Defaults to false, so analytics stays off until setAnalyticsEnabled(true) is called.
 */
fun Context.isAnalyticsEnabled(): Boolean = getSharedPreferences("com.bramerex.analytics", Context.MODE_PRIVATE).getBoolean("analytics_enabled", false)
fun Context.setAnalyticsEnabled(enabled: Boolean) = getSharedPreferences("com.bramerex.analytics", Context.MODE_PRIVATE).edit().putBoolean("analytics_enabled", enabled).apply()

fun Context.isRemotePremium(): Boolean = getSharedPreferences("com.bramerex.premium_remote", Context.MODE_PRIVATE).getBoolean("premium_remote", false)
fun Context.setRemotePremium(premium: Boolean) = getSharedPreferences("com.bramerex.premium_remote", Context.MODE_PRIVATE).edit().putBoolean("premium_remote", premium).apply()

// Groups

fun Context.getGroupsDay(): String? = getSharedPreferences("com.bramerex.groups_day", Context.MODE_PRIVATE).getString("groups_day", null)
/**
 * Stores the current Date as converted by toKey, replacing any earlier value.
 */
fun Context.setGroupsDay() = getSharedPreferences("com.bramerex.groups_day", Context.MODE_PRIVATE).edit().putString("groups_day", Date().toKey()).apply()
/**
 * Writing null through the editor removes the key, so getGroupsDay returns null again afterwards.
 */
fun Context.removeGroupsDay() = getSharedPreferences("com.bramerex.groups_day", Context.MODE_PRIVATE).edit().putString("groups_day", null).apply()

/**
 * Ids are stored as strings, and entries that fail to parse are dropped by mapNotNull. For example
 * {"12","x"} yields [12]. List order follows the set's iteration, not the order the ids were saved
 * in.
 */
fun Context.getGroupsIds(): List<Long> = (getSharedPreferences("com.bramerex.groups_ids", Context.MODE_PRIVATE).getStringSet("groups_ids", setOf()) ?: setOf()).mapNotNull {
    try {
        it.toLong()
    } catch (t: Throwable) {
        null
    }
}
/**
 * Converting to a set collapses duplicate ids and loses their order. The whole stored set is
 * replaced, not merged.
 */
fun Context.setGroupsIds(ids: List<Long>) = getSharedPreferences("com.bramerex.groups_ids", Context.MODE_PRIVATE).edit().putStringSet("groups_ids", ids.map { it.toString() }.toMutableSet()).apply()


// PIN

fun Context.getPIN(): String = getSharedPreferences("com.bramerex.pin", Context.MODE_PRIVATE).getString("pin", "0000") ?: "0000"
/**
 * The pin string is stored as given, with no format check. Until the first call, getPIN returns
 * its built-in default.
 */
fun Context.setPIN(pin: String) = getSharedPreferences("com.bramerex.pin", Context.MODE_PRIVATE).edit().putString("pin", pin).apply()

fun Context.getCloudMessagingToken(): String? = getSharedPreferences("com.bramerex.cloudmessagingtoken", Context.MODE_PRIVATE).getString("cloudmessagingtoken", null)
fun Context.setCloudMessagingToken(token: String) = getSharedPreferences("com.bramerex.cloudmessagingtoken", Context.MODE_PRIVATE).edit().putString("cloudmessagingtoken", token).apply()
/**
 * Null clears the key, so getCloudMessagingToken returns null until a token is set again.
 */
fun Context.removeCloudMessagingToken() = getSharedPreferences("com.bramerex.cloudmessagingtoken", Context.MODE_PRIVATE).edit().putString("cloudmessagingtoken", null).apply()

// CAMERA

fun Context.isVideoCameraApp(): Boolean = getSharedPreferences("com.bramerex.camera_app", Context.MODE_PRIVATE).getBoolean("is_video", true)
/**
 * The getter defaults to true, so the video mode applies until false is stored.
 */
fun Context.setVideoCameraApp(isVideo: Boolean) = getSharedPreferences("com.bramerex.camera_app", Context.MODE_PRIVATE).edit().putBoolean("is_video", isVideo).apply()

fun Context.isZoomEnabledOnPaintApp(): Boolean = getSharedPreferences("com.bramerex.paint_app", Context.MODE_PRIVATE).getBoolean("zoom_enable", false)
/**
 * The getter defaults to false, so zoom stays off until enabled here.
 */
fun Context.setZoomEnabledOnPaintApp(enable: Boolean) = getSharedPreferences("com.bramerex.paint_app", Context.MODE_PRIVATE).edit().putBoolean("zoom_enable", enable).apply()


fun Context.getWizardShowed(): Boolean = getSharedPreferences("com.bramerex.wizard_showed", Context.MODE_PRIVATE).getBoolean("wizard_showed", false)
/**
 * One-way flag: the functions here only ever write true.
 */
fun Context.setWizardShowed() = getSharedPreferences("com.bramerex.wizard_showed", Context.MODE_PRIVATE).edit().putBoolean("wizard_showed", true).apply()

fun Context.isRewardAlertShowed(): Boolean = getSharedPreferences("com.bramerex.reward_alert", Context.MODE_PRIVATE).getBoolean("reward_alert", false)
/**
 * Like setWizardShowed, this only ever writes true.
 */
fun Context.setRewardAlert() = getSharedPreferences("com.bramerex.reward_alert", Context.MODE_PRIVATE).edit().putBoolean("reward_alert", true).apply()

fun Context.isPause(): Boolean = getSharedPreferences("com.bramerex.pause", Context.MODE_PRIVATE).getBoolean("pause", false)
/**
 * The getter defaults to false.
 */
fun Context.setPause(pause: Boolean) = getSharedPreferences("com.bramerex.pause", Context.MODE_PRIVATE).edit().putBoolean("pause", pause).apply()

/**
 * Passes the stored id, or RestingTime.Break.id when none is stored, to RestingTime.apply. The ?:
 * fallback only covers getString returning null despite its default.
 */
fun Context.getRestingTime(): RestingTime = RestingTime.apply(getSharedPreferences("com.bramerex.resting_time", Context.MODE_PRIVATE).getString("resting_time", RestingTime.Break.id)
        ?: RestingTime.Break.id)
/**
 * Only the id is persisted, so the getter rebuilds the value from it.
 */
fun Context.setRestingTime(restingTime: RestingTime) = getSharedPreferences("com.bramerex.resting_time", Context.MODE_PRIVATE).edit().putString("resting_time", restingTime.id).apply()

/**
 * Stores the state as its Int id and maps it back with getById. It defaults to
 * ClosedWizardInlineState's id.
 */
fun Context.getWizardInlineShowed(): WizardInlineState = getSharedPreferences("com.bramerex.wizard_inline_showed", Context.MODE_PRIVATE).getInt("wizard_state_inline", WizardInlineState.ClosedWizardInlineState.id).let { WizardInlineState.getById(it) }
fun Context.setWizardInlineShowed(s: WizardInlineState) = getSharedPreferences("com.bramerex.wizard_inline_showed", Context.MODE_PRIVATE).edit().putInt("wizard_state_inline", s.id).apply()


/**
 * Shares the "external_videos" file with the external_app key below, under a separate key.
 */
fun Context.useExternalVideos(): Boolean = getSharedPreferences("com.bramerex.external_videos", Context.MODE_PRIVATE).getBoolean("external_videos", false)
fun Context.setExternalVideos(ext: Boolean) = getSharedPreferences("com.bramerex.external_videos", Context.MODE_PRIVATE).edit().putBoolean("external_videos", ext).apply()

fun Context.getExternalVideoApp(): String? = getSharedPreferences("com.bramerex.external_videos", Context.MODE_PRIVATE).getString("external_app", null)
/**
 * The getter returns null until an app string has been stored.
 */
fun Context.setExternalVideoApp(ext: String) = getSharedPreferences("com.bramerex.external_videos", Context.MODE_PRIVATE).edit().putString("external_app", ext).apply()

fun Context.isDebug(): Boolean = getSharedPreferences("com.bramerex.debug", Context.MODE_PRIVATE).getBoolean("debug", false)
/**
 * The getter defaults to false.
 */
fun Context.setDebug(debug: Boolean) = getSharedPreferences("com.bramerex.debug", Context.MODE_PRIVATE).edit().putBoolean("debug", debug).apply()


// CAMERA

fun Context.isFacingBackCamera(): Boolean = getSharedPreferences("com.bramerex.camera", Context.MODE_PRIVATE).getBoolean("facing_back", true)
/**
 * Defaults to true. The same "camera" file also holds shot_type.
 */
fun Context.setFacingBackCamera(facingBack: Boolean) = getSharedPreferences("com.bramerex.camera", Context.MODE_PRIVATE).edit().putBoolean("facing_back", facingBack).apply()


fun Context.isPhotoShotCamera(): Boolean = getSharedPreferences("com.bramerex.camera", Context.MODE_PRIVATE).getBoolean("shot_type", true)
/**
 * Defaults to true, like facing_back in the same file.
 */
fun Context.setPhotoShotCamera(shot: Boolean) = getSharedPreferences("com.bramerex.camera", Context.MODE_PRIVATE).edit().putBoolean("shot_type", shot).apply()


fun Context. getHideRating(): Boolean = getSharedPreferences("com.bramerex.hide_rating", Context.MODE_PRIVATE).getBoolean("hide_rating", false)
/**
 * Calling this with no argument hides the rating.
 */
fun Context. setHideRating(hide: Boolean = true) = getSharedPreferences("com.bramerex.hide_rating", Context.MODE_PRIVATE).edit().putBoolean("hide_rating", hide).apply()

/**
 * Kept in the "hide_rating" file next to hide_rating, under its own key, and starts at 0.
 */
fun Context. getRatingOpened(): Int = getSharedPreferences("com.bramerex.hide_rating", Context.MODE_PRIVATE).getInt("rating_opened", 0)
/**
 * Reads and writes through the same preferences instance. A stored 2 becomes 3, and a missing
 * value becomes 1.
 */
fun Context. addRatingOpened() = getSharedPreferences("com.bramerex.hide_rating", Context.MODE_PRIVATE).run { edit().putInt("rating_opened", getInt("rating_opened", 0) + 1).apply() }

fun Context.getKidAvatar(): String? = getSharedPreferences("com.bramerex.kid_avatar", Context.MODE_PRIVATE).getString("kid_avatar", null)
/**
 * Logs the avatar first, then the let block performs the write, so both happen on every call.
 */
fun Context.setKidAvatar(avatar: String) = "avatar: $avatar".logD().let { getSharedPreferences("com.bramerex.kid_avatar", Context.MODE_PRIVATE).edit().putString("kid_avatar", avatar).apply() }
/**
 * Null clears the key, so getKidAvatar returns null.
 */
fun Context.removeKidAvatar() = getSharedPreferences("com.bramerex.kid_avatar", Context.MODE_PRIVATE).edit().putString("kid_avatar", null).apply()

fun Context.getPremCode(): String? = getSharedPreferences("com.bramerex.prem_code", Context.MODE_PRIVATE).getString("prem_code", null)
/**
 * The getter returns null until a code is set.
 */
fun Context.setPremCode(code: String) = getSharedPreferences("com.bramerex.prem_code", Context.MODE_PRIVATE).edit().putString("prem_code", code).apply()


/**
 * Each stored key is turned back into a ReloadUi by toReloadUi. Since storage is a set, keys are
 * unique and their order is not preserved.
 */
fun Context.getReloadsUi(): List<ReloadUi> = (getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).getStringSet("reload_ui", setOf()) ?: setOf()).map { ReloadUi.toReloadUi(it) }
/**
 * The + operator builds a new set from the stored one plus the key, rather than changing the set
 * returned by getStringSet. Adding a key that is already present leaves the set unchanged.
 */
fun Context.addReloadUi(reloadUi: ReloadUi) = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putStringSet("reload_ui", (getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).getStringSet("reload_ui", setOf()) ?: setOf()) + reloadUi.key).apply()
/**
 * Writes an empty set instead of removing the key; getReloadsUi returns an empty list in both
 * cases.
 */
fun Context.cleanReloadsUi() = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putStringSet("reload_ui", setOf()).apply()

/**
 * Replaces the stored set with the keys of ReloadUi.all(), dropping any stored keys not in that
 * list.
 */
fun Context.addAllReloadsUi() = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putStringSet("reload_ui", ReloadUi.all().map { it.key }.toSet()).apply()


fun Context.getNotificacionKeys(): Set<String> = (getSharedPreferences("com.bramerex.notificacions_keys", Context.MODE_PRIVATE).getStringSet("notificacions_keys", setOf()) ?: setOf())
/**
 * Overwrites the whole stored set; the getter returns an empty set when none is stored.
 */
fun Context.setNotificacionKeys(keys: Set<String>) = getSharedPreferences("com.bramerex.notificacions_keys", Context.MODE_PRIVATE).edit().putStringSet("notificacions_keys", keys).apply()


/**
 * Stored in the shared "keys" file and defaults to true.
 */
fun Context.isKillingApps(): Boolean = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).getBoolean("killing_apps", true)
fun Context.setKillingApps(v: Boolean) = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putBoolean("killing_apps", v).apply()
/**
 * Negates the stored value using the same default of true, so the first swap on a fresh install
 * writes false.
 */
fun Context.swapKillingApps() = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).run { edit().putBoolean("killing_apps", !getBoolean("killing_apps", true)).apply() }

/**
 * Defaults to true; it sits in the "keys" file too.
 */
fun Context.isCollapsingTopMenu(): Boolean = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).getBoolean("collapse_top_menu", true)
fun Context.setCollapsingTopMenu(v: Boolean) = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putBoolean("collapse_top_menu", v).apply()

/**
 * Defaults to false until setGooglePlayAllowed(true) is called.
 */
fun Context.isGooglePlayAllowed(): Boolean = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).getBoolean("google_play_allowed", false)
fun Context.setGooglePlayAllowed(v: Boolean) = getSharedPreferences("com.bramerex.keys", Context.MODE_PRIVATE).edit().putBoolean("google_play_allowed", v).apply()


/**
 * Defaults to false.
 */
fun Context.isParentMessagesOnly(): Boolean = getSharedPreferences("com.bramerex.parent_messages", Context.MODE_PRIVATE).getBoolean("parent_messages_only", false)
fun Context.setParentMessagesOnly(v: Boolean) = getSharedPreferences("com.bramerex.parent_messages", Context.MODE_PRIVATE).edit().putBoolean("parent_messages_only", v).apply()


/**
 * Defaults to false.
 */
fun Context.isShowAdsAlways() = getSharedPreferences("com.bramerex.ads_always", Context.MODE_PRIVATE).getBoolean("ads_always", false)
fun Context.setShowAdsAlways(ads: Boolean) = getSharedPreferences("com.bramerex.ads_always", Context.MODE_PRIVATE).edit().putBoolean("ads_always", ads).apply()


/**
 * Defaults to 0 until setCurrentDatabaseVersion stores a version.
 */
fun Context.getCurrentDatabaseVersion() = getSharedPreferences("com.bramerex.current_database", Context.MODE_PRIVATE).getLong("current_database", 0)
fun Context.setCurrentDatabaseVersion(version: Long)  = getSharedPreferences("com.bramerex.current_database", Context.MODE_PRIVATE).edit().putLong("current_database", version).apply()
