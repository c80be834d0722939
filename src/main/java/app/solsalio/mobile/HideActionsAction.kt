/*
 * No-argument callback that sets the shared actions flag to false; ShowActionsAction sets it back
 * to true.
 */
package app.solsalio.mobile

import androidx.compose.runtime.MutableState

internal class HideActionsAction(
    private val actions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        actions.value = false
    }
}
