package akme

/**
 * The id is what getWizardInlineShowed/setWizardInlineShowed store in the preferences, so the
 * values must not change.
 */
sealed class WizardInlineState(val id: Int) {

    object ClosedWizardInlineState : WizardInlineState(0)

    object NoShowedWizardInlineState : WizardInlineState(1)

    object ShowedWizardInlineState : WizardInlineState(2)

    companion object {
        /**
         * An unknown id gives ClosedWizardInlineState.
         */
        fun getById(id: Int): WizardInlineState = when (id) {
            NoShowedWizardInlineState.id -> NoShowedWizardInlineState
            ShowedWizardInlineState.id -> ShowedWizardInlineState
            else -> ClosedWizardInlineState
        }
    }
}
