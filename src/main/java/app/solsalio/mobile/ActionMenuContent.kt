/*
 * Renders one dropdown menu entry that closes the menu and then asks the controller to discard the
 * given draft.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ActionMenuContent(
    private val controller: CommunicationsController,
    private val item: MailItem,
    private val actions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        column: ColumnScope,
    ) {
        // The click lambda is remembered with controller and item as keys, so it is rebuilt only
        // when either changes.
        DropdownMenuItem(
            text = {
                Text("Supprimer le brouillon")
            },
            onClick = remember(controller, item) {
                {
                    // The menu flag is cleared before the discard call.
                    actions.value = false
                    controller.discardDraft(item)
                }
            },
        )
    }
}
