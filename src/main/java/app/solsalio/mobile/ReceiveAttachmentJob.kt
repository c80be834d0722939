/*
 * Accepts an incoming chat attachment of 1 to 5,242,880 bytes through the native client, then
 * reloads the selected conversation. It throws if no conversation is selected.
 */
package app.solsalio.mobile

internal class ReceiveAttachmentJob(
    private val file: ChatAttachment,
    private val controller: CommunicationsController
) {
    suspend operator fun invoke() {
        require(file.size in 1L..5_242_880L)
        controller.native.receiveAttachment(file.id)
        controller.load(requireNotNull(controller.state.selected))
    }
}
