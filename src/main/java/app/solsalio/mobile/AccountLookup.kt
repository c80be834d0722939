/*
 * Fetches the current account as JSON through the controller's access client.
 */
package app.solsalio.mobile

import org.json.JSONObject

internal class AccountLookup(private val controller: CommunicationsController) {
    suspend operator fun invoke(): JSONObject = controller.access.account()
}
