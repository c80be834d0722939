/*
 * Renders one row of a lazy mail list: it looks up the row's item by index and draws its details
 * inside a Surface that accepts clicks only while not busy. The compose and selected states are
 * shared by all rows and passed to each row's tap action.
 */
package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

internal class MailItemContent(
    private val items: List<MailItem>,
    private val externalController: ExternalMailController,
    private val busy: Boolean,
    private val composeState: MutableState<MailItem?>,
    private val selectedState: MutableState<MailItem?>,
    private val controller: CommunicationsController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Remembered without keys, so the flag survives recomposition but resets once the row
        // leaves composition.
        val expanded = remember { mutableStateOf(false) }
        // The click action is rebuilt only when item or externalController changes, so
        // recompositions keep passing Surface the same instance.
        val onClick = remember(item, externalController) {
            MailItemTapAction(item, externalController, composeState, selectedState)
        }

        Surface(
            onClick = onClick,
            enabled = !busy,
            shape = MaterialTheme.shapes.medium
        ) {
            MailItemDetails(item, expanded, controller)
        }
    }
}
