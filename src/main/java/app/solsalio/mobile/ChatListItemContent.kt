/*
 * Shows the conversation at a list index as a medium-shaped clickable Surface with
 * conversationSurfaceContent inside, and calls conversationClickAction on click.
 */
package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal class ChatListItemContent(
    private val items: List<Any?>,
    private val controller: CommunicationsController,
    private val state: CommunicationsState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                // Every index passed in must hold a Conversation, or the cast
                                // throws.
                                val conversation = items[index] as Conversation
                                Surface(
                                    onClick = { conversationClickAction(controller, conversation) },
                                    enabled = !state.busy,
                                    shape = MaterialTheme.shapes.medium,
                                ) {
                                    conversationSurfaceContent(conversation)
                                }
    }
}
