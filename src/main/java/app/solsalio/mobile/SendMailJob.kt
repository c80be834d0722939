/*
 * Sends an internal mail to a numeric peer as "CMMAIL1:" followed by a JSON object with the
 * subject and body. It then removes the draft, refreshes mail and calls onSent, in that order.
 */
package app.solsalio.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class SendMailJob(
    private val item: MailItem,
    private val controller: CommunicationsController,
    private val onSent: () -> Unit
) {
    suspend operator fun invoke() {
        // External items throw. Peers such as "@12" or "#7" pass, while "12" or "@a" throw.
        require(!item.external && item.peer.matches(Regex("[@#][0-9]+")))
        // The contact check runs before anything is sent.
        controller.checkContactBeforeSharing(item.peer)
        controller.native.send(item.peer, "CMMAIL1:${JSONObject().put("subject", item.subject).put("body", item.body)}")
        withContext(Dispatchers.IO) { RemoveDraftAfterSend(item, controller)() }
        controller.refreshMail()
        onSent()
    }
}
