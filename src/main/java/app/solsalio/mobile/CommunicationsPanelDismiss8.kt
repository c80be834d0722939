/*
 * A Function0 wrapper: invoke simply delegates to the controller's dismiss() method.
 */
package app.solsalio.mobile

internal class CommunicationsPanelDismiss8(private val receiver: CommunicationsController) : Function0<Unit> {
    override fun invoke() = receiver.dismiss()
}
