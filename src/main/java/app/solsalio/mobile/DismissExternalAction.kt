/*
 * Wraps the external mail controller's dismiss call as a plain no-argument callback.
 */
package app.solsalio.mobile

internal class DismissExternalAction(
    private val controller: ExternalMailController,
) : () -> Unit {
    override fun invoke() = controller.dismiss()
}
