package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Row for one conversation in the contact list; index must lie within items.
 */
class ContactItemContent(
    private val items: List<Conversation>,
    private val item: MutableState<MailItem>,
    private val contacts: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Picking a contact fills in the recipient and closes the contact list.
        val select = remember(item, conversation) {
            {
                // copy keeps the rest of the mail and replaces only the peer.
                item.value = item.value
                    .copy(peer = conversation.ref)
                contacts.value = false
            }
        }
        TextButton(select) { Text(text = conversation.title) }
    }
}
