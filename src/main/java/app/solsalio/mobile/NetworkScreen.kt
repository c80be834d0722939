/*
 * Shows the current network mode (Tor or direct) as a button that opens a dialog for choosing a
 * mode, applying it or testing the Tor connection. The active mode is read from AppNetwork.tor
 * once, and the user's choice is kept in pending until Apply. If AppNetwork.select returns true,
 * Apply hands off to MainActivity.closeForNetworkChange; otherwise the change takes effect in
 * place. A test runs AppNetwork.checkOnionHealth on the IO dispatcher while an effect reads
 * AppNetwork.progress every 400 ms until the test ends.
 */
package app.solsalio.mobile

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NetworkSettings(changeAllowed: Boolean) {
    // If the host activity is not a MainActivity, the composable returns early and shows nothing,
    // not even the button.
    val activity = LocalActivity.current as? MainActivity ?: return
    var showDialog by remember { mutableStateOf(false) }
    // This value is read from AppNetwork once and kept across recompositions, so only the Apply
    // path below changes it afterwards.
    var torActive by remember { mutableStateOf(AppNetwork.tor) }
    TextButton(onClick = { showDialog = true }) {
        Text(if (torActive) "Réseau · Tor" else "Réseau · direct")
    }
    // The state declared below is only composed while the dialog is open, so closing the dialog
    // drops it, and reopening resets pending to the active mode and clears any earlier test
    // result.
    if (!showDialog) return

    val scope = rememberCoroutineScope()
    var testing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    var progress by remember { mutableIntStateOf(0) }
    var pending by remember { mutableStateOf(torActive) }

    // Poll Tor bootstrap progress while the connection test runs.
    LaunchedEffect(testing) {
        // Keying the effect on testing restarts it whenever testing flips: when testing is true it
        // polls every 400 ms, and when it becomes false the loop exits.
        while (testing) {
            progress = AppNetwork.progress()
            delay(400)
        }
    }
    AlertDialog(
        onDismissRequest = { showDialog = false },
        confirmButton = {
            TextButton(onClick = {
                if (pending != torActive) {
                    // This runs only when the choice differs from the active mode. If select
                    // returns true the activity closes; if it returns false, torActive takes the
                    // new value, which hides Apply and Annuler.
                    if (AppNetwork.select(pending)) activity.closeForNetworkChange()
                    else torActive = pending
                }
                showDialog = false
            }) { Text(if (pending != torActive) "Appliquer" else "Fermer") }
        },
        dismissButton = {
            if (pending != torActive) {
                TextButton(onClick = { showDialog = false }) { Text("Annuler") }
            }
        },
        title = { Text("Réseau de SolsaLio") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Tor intégré fait passer le compte, le courrier, les messages et les fichiers par les services .onion de SolsaLio. Les appels vidéo sont bloqués dans ce mode."
                )
                // Without changeAllowed no chips are shown, so pending stays equal to torActive
                // and the confirm button only reads Fermer.
                if (changeAllowed) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = !pending,
                            onClick = { pending = false },
                            label = { Text("Direct") },
                        )
                        FilterChip(
                            selected = pending,
                            onClick = { pending = true },
                            label = { Text("Tor") },
                        )
                    }
                    if (pending != torActive) {
                        Text(
                            if (pending) {
                                "Après une connexion, le changement ferme SolsaLio. Rouvrez l’application pour utiliser Tor."
                            } else {
                                "En connexion directe, le serveur peut voir votre adresse IP. Après une connexion, rouvrez SolsaLio pour appliquer le changement."
                            }
                        )
                    }
                } else {
                    Text(
                        "Pour changer de réseau, verrouillez SolsaLio puis ouvrez Réseau à l’accueil."
                    )
                }
                // The test is offered only when Tor is both active and still selected, not while a
                // switch is pending.
                if (torActive && pending) {
                    OutlinedButton(
                        onClick = {
                            result = ""
                            testing = true
                            scope.launch {
                                try {
                                    // A throw from checkOnionHealth, on this IO thread, counts as
                                    // an unreachable service in the handler below.
                                    withContext(Dispatchers.IO) {
                                        AppNetwork.checkOnionHealth()
                                    }
                                    result = "Le service .onion de SolsaLio a répondu."
                                } catch (cause: CancellationException) {
                                    // Cancellation is rethrown so that a cancelled scope is not
                                    // reported as an unreachable service.
                                    throw cause
                                } catch (_: Exception) {
                                    result = "Service .onion injoignable. La connexion directe reste bloquée."
                                } finally {
                                    // Clearing testing on every outcome ends the polling loop and
                                    // enables the button again.
                                    testing = false
                                }
                            }
                        },
                        enabled = !testing,
                    ) {
                        Text(if (testing) "Connexion par Tor…" else "Tester la connexion Tor")
                    }
                    if (testing) {
                        // A negative progress means Tor stopped, and 100 means the circuit is
                        // ready while SolsaLio is being checked; any other value is shown as a
                        // percentage, so 45 gives "Démarrage de Tor · 45 %".
                        Text(
                            if (progress < 0) "Tor s’est arrêté."
                            else if (progress == 100) "Circuit prêt. Vérification de SolsaLio…"
                            else "Démarrage de Tor · $progress %"
                        )
                    }
                    if (result.isNotEmpty()) {
                        Text(result)
                    }
                }
            }
        },
    )
}
