/*
 * Stores the attachment bytes in the vault under the file's name and MIME type.
 */
package app.solsalio.mobile

internal class SaveAttachmentJob(
    private val controller: CommunicationsController,
    private val file: ChatAttachment,
    private val bytes: ByteArray
) {
    suspend operator fun invoke() {
        controller.vault.saveAttachment(file.name, file.mime, bytes)
    }
}
