/*
 * Reads the full contents of a vault attachment entry into a byte array.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

internal class ReadAttachmentBytes(
    private val controller: CommunicationsController,
    private val entry: Entry
) {
    suspend operator fun invoke(): ByteArray = controller.vault.readAttachment(entry)
}
