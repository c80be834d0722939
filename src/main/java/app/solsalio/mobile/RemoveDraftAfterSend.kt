/*
 * Deletes the item's vault draft by id, and does nothing for items that are not drafts.
 */
package app.solsalio.mobile

internal class RemoveDraftAfterSend(
    private val item: MailItem,
    private val controller: CommunicationsController
) {
    suspend operator fun invoke() {
        if (item.draft) controller.vault.removeDraft(item.id)
    }
}
