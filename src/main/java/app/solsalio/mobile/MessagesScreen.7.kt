package app.solsalio.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Restarts ConnectionScreen with the same arguments on recomposition.
@Composable
private fun connectionScreenContent(controller: CommunicationsController, z: Boolean, function: () -> Unit, function1: () -> Unit, function2: () -> Unit) {
    // The three callbacks are passed by position and share one type, so reordering them compiles
    // but binds each handler to the wrong action.
    ConnectionScreen(controller, z, function, function1, function2)
}

// Restarts MessageBubble with the same arguments on recomposition.
@Composable
private fun messageBubbleContent(message: ConversationMessage, z: Boolean, controller: CommunicationsController, function: (String) -> Unit) {
    MessageBubble(message, z, controller, function)
}

// Restarts MessagesScreen with the same arguments on recomposition.
@Composable
private fun messagesScreenContent(controller: CommunicationsController, function: () -> Unit, function1: () -> Unit, function2: () -> Unit, function3: (String) -> Unit) {
    MessagesScreen(controller, function, function1, function2, function3)
}

/**
 * Assigning state.value makes every composable that reads this state recompose, so the text field
 * shows the new string on the next frame.
 */
private fun updateSearchText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateDraftText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateRecipientText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateSubjectText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateBodyText(state: MutableState<String>, s: String) {
    state.value = s
}

// Passes the bubble's text to the click handler.
private fun messageBubbleClick(function: (String) -> Unit, message: ConversationMessage) {
    function(message.text)
}
