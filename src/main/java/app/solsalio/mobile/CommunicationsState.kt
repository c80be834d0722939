/*
 * Immutable state of the messaging screen: connection flag and status text, chats with an optional
 * selection and its messages, invitation and verification data, error, entries to share, account
 * details and mail.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

/**
 * The defaults describe a disconnected, idle device; sharing defaults to null rather than an empty
 * list.
 */
data class CommunicationsState(
    val connected: Boolean = false,
    val busy: Boolean = false,
    val status: String = "Appareil non connecté",
    val chats: List<Conversation> = emptyList(),
    val selected: Conversation? = null,
    val messages: List<ConversationMessage> = emptyList(),
    val invitation: String? = null,
    val verification: ContactVerification? = null,
    val error: String? = null,
    val sharing: List<Entry>? = null,
    val accountName: String? = null,
    val skinAdmin: Boolean = false,
    val deviceId: String? = null,
    val mail: List<MailItem> = emptyList(),
)
