/*
 * Publishes the given skin through the controller's access client and returns its JSON reply.
 */
package app.solsalio.mobile

import org.json.JSONObject

internal class PublishSkinJob(
    private val controller: CommunicationsController,
    private val skin: Skin
) {
    suspend operator fun invoke(): JSONObject = controller.access.publishSkin(skin)
}
