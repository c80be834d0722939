/*
 * Reads the vault's ui-chat-read system blob, which may be null.
 */
package app.solsalio.mobile

private class SavedSeenBlob(private val controller: CommunicationsController) {
    suspend operator fun invoke(): ByteArray? = controller.vault.readSystemBlob("ui-chat-read")
}
