/*
 * Shows the conversation at a list index as a TextButton labelled by conversationButtonLabel,
 * which calls conversationDetailsAction when clicked.
 */
package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddMemberItemContent(
    private val items: List<Any?>,
    private val controller: CommunicationsController,
    private val showDetails: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The cast throws ClassCastException unless every index passed in holds a
                // Conversation.
                val conversation = items[index] as Conversation
                // The click hands showDetails to conversationDetailsAction together with this
                // conversation.
                TextButton(
                    onClick = { conversationDetailsAction(controller, conversation, showDetails) },
                ) {
                    conversationButtonLabel(conversation)
                }
    }
}
