/*
 * Runs one suspending action for the controller and turns its failure into an error message in the
 * state. The job carries the generation it was created in, so an action from an older generation
 * leaves the state alone.
 */
package app.solsalio.mobile

import java.util.concurrent.CancellationException

internal class ActionJob(
    private val block: suspend () -> Unit,
    private val controller: CommunicationsController,
    private val epoch: Int
) {
    suspend fun run() {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it keeps propagating instead of becoming an error
            // message.
            throw error
        } catch (error: Exception) {
            // An error is shown only while the generation is unchanged and the vault is unlocked.
            // The message is cut to 220 characters, and a French fallback is used when it has
            // none.
            if (controller.generation == epoch && controller.vault.isUnlocked()) {
                controller.state = controller.state.copy(error = error.message?.take(220) ?: "Opération indisponible.")
            }
        } finally {
            // Only the action of the current generation may clear the busy flag.
            if (controller.generation == epoch) controller.state = controller.state.copy(busy = false)
        }
    }
}
