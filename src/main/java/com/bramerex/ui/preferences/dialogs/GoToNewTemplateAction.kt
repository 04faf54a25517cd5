/*
 * Wraps the given fragment's goToNewTemplate as a no-argument function.
 */
package com.bramerex.ui.preferences.dialogs

class GoToNewTemplateAction(private val fragment: TemplatePaintDialogFragment) : () -> Unit {
    override fun invoke() = fragment.goToNewTemplate()
}
