/*
 * Pairs check and request helpers for runtime permissions and special access settings. Check
 * functions read the current grant state from a Context. Launch functions start the request from a
 * Fragment or Activity, so the outcome arrives in that component's result callback under the given
 * requestCode. Usage-stats and overlay access have no runtime dialog, so their launchers open a
 * system settings screen, and the grant must be read again with the matching check afterwards.
 * Launchers do nothing below their API level; there the overlay and usage-stats checks return true
 * outright.
 */
package akme

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Context.checkCallPhonePermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

/**
 * Below API 23 nothing is requested and no result callback arrives, so callers should check first
 * rather than wait for a result.
 */
fun Fragment.launchCallPhonPermission(requestCode: Int) {
    if (Akme.upperOrEqualTo23()) {
        requestPermissions(listOf(Manifest.permission.CALL_PHONE).toTypedArray(), requestCode)
    }
}

/**
 * Below API 23 the permission is granted at install.
 */
@TargetApi(Build.VERSION_CODES.M)
fun Context.checkCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

@TargetApi(Build.VERSION_CODES.M)
fun Activity.launchCameraPermissions(requestCode: Int) {
    // @TargetApi only silences lint. This runtime guard is what keeps requestPermissions off older
    // devices.
    if (Akme.upperOrEqualTo23()) {
        requestPermissions(listOf(Manifest.permission.CAMERA).toTypedArray(), requestCode)
    }
}

@TargetApi(Build.VERSION_CODES.M)
fun Fragment.launchCameraPermissions(requestCode: Int) {
    if (Akme.upperOrEqualTo23()) {
        requestPermissions(listOf(Manifest.permission.CAMERA).toTypedArray(), requestCode)
    }
}

/**
 * True only when the manifest permission is granted and the URI can actually be opened right now.
 */
fun Context.checkReadExternalStoragePermissions(uri: Uri): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                !isUriRequiresPermissions(uri)

/**
 * Probes by opening and immediately closing a stream. Any exception, including security and
 * file-not-found errors, counts as requiring permission. A null stream from the resolver counts as
 * not requiring it.
 */
fun Context.isUriRequiresPermissions(uri: Uri): Boolean =
        try {
            contentResolver.openInputStream(uri)?.close()
            false
        } catch (e: Exception) {
            true
        }

@TargetApi(Build.VERSION_CODES.M)
fun Fragment.launchReadExternalStoragePermissions(requestCode: Int) {
    if (Akme.upperOrEqualTo23()) {
        requestPermissions(listOf(Manifest.permission.READ_EXTERNAL_STORAGE).toTypedArray(), requestCode)
    }
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Context.checkUsageStatsPermission(): Boolean =
        if (Akme.upperOrEqualToLollipop()) {
            // Usage access is an app-op rather than a runtime permission, so it is read through
            // AppOpsManager for this process's uid. A missing service yields null, and
            // MODE_DEFAULT is not MODE_ALLOWED either, so both count as denied.
            val mode = (getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager)?.checkOpNoThrow("android:get_usage_stats", Process.myUid(), packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } else {
            true
        }

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Fragment.launchUsageStatsPermission(requestCode: Int) {
    if (Akme.upperOrEqualToLollipop()) {
        // The settings screen's result code carries no grant information, so callers re-run
        // checkUsageStatsPermission afterwards. A failure to start the screen is ignored silently.
        try {
            startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode)
        } catch (ignore: Throwable) {
        }
    }
}

/**
 * Settings.canDrawOverlays exists from API 23 on. Below that, the overlay permission is granted at
 * install, so the check returns true.
 */
fun Context.checkDrawOverlayPermission(): Boolean =
        if (Akme.upperOrEqualTo23()) {
            Settings.canDrawOverlays(this)
        } else {
            true
        }

fun Fragment.launchDrawOverlayActivityPermission(requestCode: Int) {
    if (Akme.upperOrEqualTo23()) {
        // The package: URI narrows the settings screen to this app's entry, using the hosting
        // activity's package name.
        startActivityForResult(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity?.packageName}")),
                requestCode
        )
    }
}

/**
 * Checks write access to external storage; it pairs with launchStorageActivityPermission.
 */
fun Context.checkStoredPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun Fragment.launchStorageActivityPermission(requestCode: Int) {
    if (Akme.upperOrEqualTo23()) {
        requestPermissions(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE).toTypedArray(), requestCode)
    }
}
