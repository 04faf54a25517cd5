/*
 * Names the UI areas that can be reloaded, each tied to a string key, and turns keys back into
 * their singleton objects.
 */
package com.bramerex.models

sealed class ReloadUi(val key: String) {
    object AppsReloadUi : ReloadUi("apps")
    object PhotosReloadUi : ReloadUi("photos")
    object VideosReloadUi : ReloadUi("videos")
    object ScreensReloadUi : ReloadUi("screens")
    object HeaderReloadUi : ReloadUi("header")
    object ThemeReloadUi : ReloadUi("theme")
    object TimeLimitReloadUi : ReloadUi("time-limit")
    object NotFoundReloadUi : ReloadUi("not-found")

    companion object {
        /**
         * Compares against each object's own key, so an unknown string such as "foo" returns
         * NotFoundReloadUi instead of throwing.
         */
        fun toReloadUi(key: String) = when (key) {
            AppsReloadUi.key -> AppsReloadUi
            PhotosReloadUi.key -> PhotosReloadUi
            VideosReloadUi.key -> VideosReloadUi
            ScreensReloadUi.key -> ScreensReloadUi
            HeaderReloadUi.key -> HeaderReloadUi
            ThemeReloadUi.key -> ThemeReloadUi
            TimeLimitReloadUi.key -> TimeLimitReloadUi
            else -> NotFoundReloadUi
        }

        /**
         * Returns the seven reloadable targets; NotFoundReloadUi is not included.
         */
        fun all() = setOf(
            AppsReloadUi,
            PhotosReloadUi,
            VideosReloadUi,
            ScreensReloadUi,
            HeaderReloadUi,
            ThemeReloadUi,
            TimeLimitReloadUi,
        )
    }
}
