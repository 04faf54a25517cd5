/*
 * Two fixed launcher shapes, each carrying its own roundness value.
 */
package com.bramerex.ui.commons.widgets

sealed class TypeLauncherShape(val round: Float) {
    object Circle : TypeLauncherShape(36f)
    object Square : TypeLauncherShape(16f)
}
