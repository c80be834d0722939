/*
 * Reads the vault blob named "contact-pin-" plus the conversation ref without its first character.
 */
package app.solsalio.mobile

import kotlin.text.drop

internal class ContactPinLookup(
    private val controller: CommunicationsController,
    private val chat: Conversation
) {
    suspend operator fun invoke(): ByteArray? = controller.vault.readSystemBlob("contact-pin-" + chat.ref.drop(1))
}
