/*
 * Runs the stalkerware scan and stores its report in scanResult, or a fixed incomplete-analysis
 * message on any other exception; scanning is reset to false on every outcome.
 */
package app.solsalio.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun runNativeDeviceScanTask(
    context: Context,
    scanResult: MutableState<String>,
    scanning: MutableState<Boolean>,
) {
    try {
        scanResult.value = StalkerwareScan.run(context.applicationContext)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        scanResult.value = "Analyse incomplète : impossible de lire la base ou les applications. Aucun verdict de sécurité disponible."
    } finally {
        scanning.value = false
    }
}
