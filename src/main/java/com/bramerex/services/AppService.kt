/*
 * Lists launchable or video-viewing activities through the PackageManager that the implementer
 * supplies, and runs each query inside an IO built by orIO with an AppsException. Each query
 * builds an intent, passes it to queryIntentActivities and maps every ResolveInfo to an
 * Application holding the label, package name and activity class.
 */
package com.bramerex.services

import akme.AkmeException
import akme.orIO
import android.content.Intent
import android.content.pm.PackageManager
import arrow.effects.IO
import com.bramerex.models.Application

interface AppService {

    fun getPackageManager(): PackageManager?

    fun getApps(): IO<List<Application>> = orIO(AkmeException.AppsException("Apps not found")) {

        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // If the manager or the query result is null, the elvis operator returns emptyList
        // instead.
        getPackageManager()?.queryIntentActivities(intent, 0)?.let { resolveInfoList ->
            resolveInfoList.map {
                val label = it.loadLabel(getPackageManager()!!).toString()
                val packageName = it.activityInfo.applicationInfo.packageName
                val className = it.activityInfo.name

                // Every entry in both queries gets the same 1L.
                Application(label, packageName, className, 1L)
            }
        } ?: emptyList()
    }

    fun getAppsForVideo(): IO<List<Application>> = orIO(AkmeException.AppsException("Apps not found")) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The MIME wildcard matches activities that accept any video subtype.
        intent.setType("video/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        getPackageManager()?.queryIntentActivities(intent, 0)?.let { resolveInfoList ->
            resolveInfoList.map {
                val label = it.loadLabel(getPackageManager()!!).toString()
                val packageName = it.activityInfo.applicationInfo.packageName
                val className = it.activityInfo.name

                Application(label, packageName, className, 1L)
            }
        } ?: emptyList()
    }
}
