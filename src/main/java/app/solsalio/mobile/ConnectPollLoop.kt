/*
 * Polls the native client every 1.5 seconds while the scope is active and the vault is unlocked,
 * and refreshes the controller whenever a poll returns something.
 */
package app.solsalio.mobile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ConnectPollLoop(private val controller: CommunicationsController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive && controller.vault.isUnlocked()) {
            // The delay comes before each poll, so the first poll happens 1500 ms after the loop
            // starts.
            delay(1500L)
            try {
                val polled = controller.native.poll()
                if (polled != null) controller.refresh()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown, so stopping the scope ends the loop without tearing
                // down the session.
                throw cancelled
            } catch (_: Exception) {
                // A failed poll drops the whole session.
                controller.externalMail.clear()
                controller.native.close()
                controller.access.clear()
                // The state is replaced with a fresh CommunicationsState that holds only the
                // reconnect status, and the loop then stops.
                controller.state = CommunicationsState(
                    status = "Connexion interrompue · reconnectez l'appareil"
                )
                return
            }
        }
    }
}
