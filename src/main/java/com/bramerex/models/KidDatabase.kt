/*
 * Holds one kid's stored profile as an immutable data class: device, appearance, age, permission
 * and media toggles, and a list of play limits. Every property has a default, so an instance can
 * be built with no arguments.
 */
package com.bramerex.models

/**
 * Copies with changed fields come from the generated copy(); sex holds the numeric id of a KidSex
 * value rather than the enum itself.
 */
data class KidDatabase (
        val name: String = "",
        val modelDevice: String = "",
        val color: Int = 0,
        val sex: Int = KidSex.DoesNotMatter.id,
        val age: Int = 0,
        val killingApps: Boolean = false,
        val defaultLauncher: Boolean = false,
        val checkUsageStatsPermission: Boolean = false,
        val checkDrawOverlayPermission: Boolean = false,
        val showPhotos: Boolean = false,
        val showVideos: Boolean = false,
        val hideOnlineApps: Boolean = false,
        val setDaysIndividually: Boolean = false,
        val playLimits: List<PlayLimitsDatabase> = emptyList()

): Database {

    companion object {
        /**
         * Compile-time constant on the companion, so callers read it without an instance of the
         * class.
         */
        const val parentId = "users"
    }

}
