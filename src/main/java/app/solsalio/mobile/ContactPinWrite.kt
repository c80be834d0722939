/*
 * Writes the pin under the same key that ContactPinLookup reads, the ref minus its first
 * character, so a ref such as "@42" maps to "contact-pin-42".
 */
package app.solsalio.mobile

import kotlin.text.drop

internal class ContactPinWrite(
    private val controller: CommunicationsController,
    private val chat: Conversation,
    private val pin: ByteArray
) {
    suspend operator fun invoke() = controller.vault.writeSystemBlob("contact-pin-" + chat.ref.drop(1), pin)
}
