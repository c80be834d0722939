/*
 * Handles a tap on a mail item: a draft goes into the compose state, and any other item goes into
 * the selected state.
 */
package app.solsalio.mobile

import androidx.compose.runtime.MutableState

internal class MailItemTapAction(
    private val item: MailItem,
    private val controller: ExternalMailController,
    private val compose: MutableState<MailItem?>,
    private val selected: MutableState<MailItem?>,
) : () -> Unit {
    override fun invoke() {
        // A draft is never marked as read, even when it is external.
        if (item.draft) {
            compose.value = item
        } else {
            selected.value = item
            // Only received external mail is marked as read.
            if (item.external && !item.sent) {
                controller.read(item.id)
            }
        }
    }
}
