/*
 * Sets message expiry on the selected conversation through a native /_ttl command, then reports in
 * the status that the setting is local until the correspondent confirms it.
 */
package app.solsalio.mobile

internal class ExpireJob(
    private val seconds: Int,
    private val controller: CommunicationsController
) {
    suspend operator fun invoke() {
        // Only one hour, one day or one week, given in seconds, is accepted. Any other value
        // throws, as does having no selected conversation.
        require(seconds in setOf(3600, 86400, 604800))
        val ref = requireNotNull(controller.state.selected).ref
        controller.native.checked("/_ttl ${controller.currentUser()} $ref $seconds")
        controller.state = controller.state.copy(status = "Expiration locale configurée · à confirmer avec le correspondant")
    }
}
