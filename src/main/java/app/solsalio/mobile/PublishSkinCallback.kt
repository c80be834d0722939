/*
 * Forwards each Skin it receives to CommunicationsController.publishSkin, as a function value.
 */
package app.solsalio.mobile

internal class PublishSkinCallback(
    private val controller: CommunicationsController,
) : (Skin) -> Unit {
    override fun invoke(skin: Skin) {
        controller.publishSkin(skin)
    }
}
