/*
 * Asks the controller's access client to register the given name and returns the account JSON it
 * replies with.
 */
package app.solsalio.mobile

import org.json.JSONObject

internal class AccountProfileLookup(
    private val controller: CommunicationsController,
    private val name: String
) {
    suspend operator fun invoke(): JSONObject = controller.access.registerAccount(name)
}
