/*
 * Deletes the item's draft from the vault by its id.
 */
package app.solsalio.mobile

internal class DiscardDraftJob(
    private val controller: CommunicationsController,
    private val item: MailItem
) {
    suspend operator fun invoke() {
        controller.vault.removeDraft(item.id)
    }
}
