/*
 * Tells validating an existing PIN apart from creating a new one.
 */
package com.bramerex.ui.commons.widgets

sealed class PinType {
    object ValidatePin : PinType()
    object CreatePin : PinType()
}
