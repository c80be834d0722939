/*
 * Shows the ConversationMessage at a list index as a MessageBubble, passing on the controller and
 * onCall, and starts markMessageRead for unread timed messages.
 */
package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class MessageItemContent(
    private val items: List<Any?>,
    private val conversation: Conversation,
    private val scroll: LazyListState,
    private val controller: CommunicationsController,
    private val onCall: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                val message = items[index] as ConversationMessage
                                if (message.unreadTimed) {
                                    // Keyed by conversation ref and message id, the effect starts
                                    // once per message. It restarts when a key changes and is
                                    // cancelled when unreadTimed turns false.
                                    LaunchedEffect(conversation.ref, message.id) {
                                        markMessageRead(controller, conversation, message, scroll)
                                    }
                                }
                                // A conversation is direct only when its ref starts with "@".
                                MessageBubble(
                                    message = message,
                                    direct = conversation.ref.startsWith("@"),
                                    controller = controller,
                                    onCall = onCall,
                                )
    }
}
