/*
 * Saves a copy of the item to the vault with its draft flag set.
 */
package app.solsalio.mobile

internal class SaveDraftJob(
    private val controller: CommunicationsController,
    private val item: MailItem
) {
    suspend operator fun invoke() {
        controller.vault.saveMail(item.copy(draft = true))
    }
}
