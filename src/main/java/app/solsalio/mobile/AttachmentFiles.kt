/*
 * Lists the vault entries that are files of 1 to 5,242,880 bytes (5 MiB), so empty files and
 * larger ones are excluded.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

internal class AttachmentFiles(private val controller: CommunicationsController) {
    suspend operator fun invoke(): List<Entry> = controller.vault.list().filter { it.kind == "file" && it.size in 1L..5_242_880L }
}
