/*
 * No-argument callback that sets the shared actions flag to true; HideActionsAction clears it.
 */
package app.solsalio.mobile

import androidx.compose.runtime.MutableState

internal class ShowActionsAction(
    private val actions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        actions.value = true
    }
}
