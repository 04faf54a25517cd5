/*
 * Sorts an application into one of three kinds: a normal app, one of the built-in kid launcher
 * apps, or a promoted app. Each built-in app has a string code, and get maps a code back to its
 * object.
 */
package com.bramerex.models

sealed class TypeApplication {
    object NormalApplication: TypeApplication()
    data class KidLauncherApplication(val app: KidLauncherApplications): TypeApplication()
    data class KidLauncherAppPromoted(val appPromoted: AppPromoted): TypeApplication()

    sealed class KidLauncherApplications(val code: String) {
        object Camera: KidLauncherApplications("camara")
        object PhotoEditor: KidLauncherApplications("photoeditor")
        object Paint: KidLauncherApplications("paint")
        object ColorByNumber: KidLauncherApplications("colorbynumber")

        companion object {
            fun all(): List<KidLauncherApplications> =
                listOf(Camera, PhotoEditor, Paint, ColorByNumber)

            /**
             * Any code that matches none of the others, including an empty one, resolves to
             * Camera, so get always returns an app.
             */
            fun get(code: String): KidLauncherApplications =
                when {
                    code.equals(PhotoEditor.code) -> PhotoEditor
                    code.equals(Paint.code) -> Paint
                    code.equals(ColorByNumber.code) -> ColorByNumber
                    else -> Camera
                }
        }
    }
}
