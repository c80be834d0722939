/*
 * Fetches the bootstrap JSON through the controller's access client.
 */
package app.solsalio.mobile

import org.json.JSONObject

internal class BootstrapLookup(private val controller: CommunicationsController) {
    suspend operator fun invoke(): JSONObject = controller.access.bootstrap()
}
