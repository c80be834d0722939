/*
 * Runs the licence preparation and ignores any failure. Cancellation is the exception: it is
 * rethrown so coroutine cancellation still works.
 */
package app.solsalio.mobile

import java.util.concurrent.CancellationException

internal class PrepareLicence(private val controller: CommunicationsController) {
    suspend operator fun invoke() {
        try {
            controller.licence.prepareOnce()
        } catch (test: CancellationException) {
            throw test
        } catch (_: Exception) {
        }
    }
}
