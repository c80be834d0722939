/*
 * Compose UI for an emergency data wipe. EmergencyEntry shows a button to set up or trigger the
 * wipe, plus change and disable buttons in manage mode, and opens one AlertDialog for the chosen
 * Action. The dialog checks its input, then calls EmergencyWipe on a coroutine. A successful ERASE
 * invokes the callback provided through LocalEmergencyAuthorized. The remembered configured,
 * legacy and action values drive which buttons and texts appear, and PendingEmergencyScreen
 * reports what happened to the erase request sent to Android.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Selects the dialog: SETUP and CHANGE ask for a new phrase entered twice, while CHANGE, DISABLE
 * and ERASE ask for the current credential.
 */
private enum class Action { SETUP, CHANGE, DISABLE, ERASE }

/**
 * The default is null, so EmergencyEntry draws nothing unless an ancestor provides the callback
 * that runs after an authorized erase.
 */
val LocalEmergencyAuthorized = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * A masked single-line field with autocorrect off and a password keyboard, used for every secret
 * typed in the dialog.
 */
@Composable
private fun EmergencyField(
    label: String,
    value: String,
    enabled: Boolean,
    change: (String) -> Unit,
) = OutlinedTextField(
    value = value,
    onValueChange = change,
    modifier = Modifier.fillMaxWidth(),
    enabled = enabled,
    label = { Text(label) },
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Password,
    ),
    singleLine = true,
)

@Composable
fun EmergencyEntry(manage: Boolean) {
    // Without a provided callback the entry returns before creating the controller or any state.
    val authorized = LocalEmergencyAuthorized.current ?: return
    val context = LocalContext.current
    // The controller is created once per composition. configured and legacy are snapshots of it
    // that are refreshed only after an action succeeds.
    val controller = remember { EmergencyWipe(context) }
    var configured by remember { mutableStateOf(controller.configured) }
    var legacy by remember { mutableStateOf(controller.legacyCode) }
    var action by remember { mutableStateOf<Action?>(null) }

    // Outside manage mode an unconfigured wipe shows nothing. With manage=true and
    // configured=false, only the setup button appears.
    if (!configured && !manage) return

    Column {
        // The same button starts an erase once a wipe is configured, or starts setup before that.
        TextButton(
            onClick = { action = if (configured) Action.ERASE else Action.SETUP },
        ) {
            Text(if (configured) "Effacement d’urgence" else "Configurer l’effacement d’urgence")
        }
        // Changing and disabling are offered only in manage mode, and only when a wipe exists to
        // change or disable.
        if (manage && configured) {
            TextButton(onClick = { action = Action.CHANGE }) {
                Text(
                    if (legacy) "Remplacer mon code par une phrase"
                    else "Changer ma phrase d’urgence",
                )
            }
            TextButton(
                onClick = { action = Action.DISABLE },
            ) { Text("Désactiver") }
        }
    }

    // With no pending action, only the buttons are composed.
    val current = action ?: return
    // Keyed by the action so each dialog starts with empty fields.
    key(current) {
        val requiresPhrase = current == Action.SETUP || current == Action.CHANGE
        val label = if (legacy) "Code d’urgence actuel" else "Phrase d’urgence actuelle"
        var credential by remember { mutableStateOf("") }
        var phrase by remember { mutableStateOf("") }
        var confirmation by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // valid only gates the confirm button; whether the two phrases match is checked on click.
        // For SETUP, a strong phrase with confirmation "x" passes here, then fails at samePhrase.
        // An empty field, or one longer than MAX_INPUT, keeps the button disabled.
        val valid = !busy && when (current) {
            Action.SETUP -> EmergencyWipe.strongPhrase(phrase) && confirmation.length in 1..EmergencyWipe.MAX_INPUT
            Action.CHANGE -> credential.length in 1..EmergencyWipe.MAX_INPUT &&
                EmergencyWipe.strongPhrase(phrase) && confirmation.length in 1..EmergencyWipe.MAX_INPUT
            Action.DISABLE, Action.ERASE -> credential.length in 1..EmergencyWipe.MAX_INPUT
        }
        // Dismissal is ignored while busy, so the pending result always lands in an open dialog.
        // SecureOn sets the window's secure flag, which blocks screenshots and screen capture of
        // the entered secrets.
        AlertDialog(
            onDismissRequest = { if (!busy) action = null },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
            title = {
                Text(
                    when (current) {
                        Action.SETUP -> "Choisir ma phrase d’urgence"
                        Action.CHANGE -> "Changer ma phrase d’urgence"
                        Action.DISABLE -> "Désactiver l’effacement d’urgence ?"
                        Action.ERASE -> "Effacer les données de SolsaLio ?"
                    },
                )
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (current == Action.SETUP || current == Action.ERASE) {
                        Text(
                            "L’effacement supprime définitivement les clés du compte, " +
                                "les conversations, les courriels, le coffre et les notes de SolsaLio " +
                                "sur cet appareil.",
                        )
                    }
                    // Every action except first-time setup must prove knowledge of the current
                    // code or phrase.
                    if (current != Action.SETUP) {
                        EmergencyField(label, credential, !busy) {
                            credential = it
                            error = null
                        }
                    }
                    if (requiresPhrase) {
                        Text("Choisissez au moins 4 mots différents et 20 caractères au total. Les majuscules et les accents comptent.")
                        EmergencyField("Nouvelle phrase d’urgence", phrase, !busy) {
                            phrase = it
                            error = null
                        }
                        EmergencyField("Confirmer la phrase", confirmation, !busy) {
                            confirmation = it
                            error = null
                        }
                    }
                    // This is shown while any field exceeds MAX_INPUT, which is the case where
                    // valid is false.
                    if (listOf(credential, phrase, confirmation).any { it.length > EmergencyWipe.MAX_INPUT }) {
                        Text("Chaque saisie est limitée à 256 caractères.", color = MaterialTheme.colorScheme.error)
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = valid,
                    onClick = {
                        if (busy) return@TextButton
                        if (requiresPhrase && !EmergencyWipe.samePhrase(phrase, confirmation)) {
                            // The mismatch is reported before busy is set, so the controller is
                            // never called.
                            error = "Les deux saisies de la nouvelle phrase sont différentes."
                            return@TextButton
                        }
                        busy = true
                        scope.launch {
                            try {
                                // SETUP passes no current credential, while CHANGE passes it as a
                                // third argument so the controller can verify the old phrase or
                                // code.
                                val ok = when (current) {
                                    Action.SETUP -> controller.setPhrase(phrase, confirmation)
                                    Action.CHANGE -> controller.setPhrase(phrase, confirmation, credential)
                                    Action.DISABLE -> controller.disable(credential)
                                    Action.ERASE -> controller.authorize(credential)
                                }
                                // On success the state is reloaded from the controller, so a
                                // legacy code replaced by a phrase flips legacy to false. The
                                // dialog is closed before authorized() runs for ERASE.
                                if (ok) {
                                    configured = controller.configured
                                    legacy = controller.legacyCode
                                    action = null
                                    if (current == Action.ERASE) authorized()
                                } else {
                                    // A false result means the credential was rejected. The
                                    // wording follows the legacy flag captured before the call.
                                    error = if (legacy) "Code incorrect." else "Phrase incorrecte."
                                }
                            } catch (cause: CancellationException) {
                                // Cancellation is rethrown so that a cancelled scope, for example
                                // when the dialog leaves composition, is not shown as a storage
                                // error.
                                throw cause
                            } catch (_: Exception) {
                                // Any other exception from the controller is shown as a generic
                                // failure, and the dialog stays open.
                                error = "Impossible d’enregistrer cette opération sur cet appareil."
                            } finally {
                                // Clearing busy on every outcome re-enables the fields and the
                                // buttons, and allows dismissal again.
                                busy = false
                            }
                        }
                    },
                ) {
                    Text(
                        if (busy) "Vérification…"
                        else when (current) {
                            Action.SETUP -> "Activer"
                            Action.CHANGE -> "Enregistrer la phrase"
                            Action.DISABLE -> "Désactiver"
                            Action.ERASE -> "Effacer SolsaLio"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton({ action = null }, enabled = !busy) { Text("Annuler") }
            },
        )
    }
}

/**
 * Fills the screen with the result of the erase request: a confirmation when accepted is true,
 * otherwise the refusal, manual instructions and a retry button.
 */
@Composable
fun PendingEmergencyScreen(accepted: Boolean, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                if (accepted) "Effacement demandé à Android."
                else "Android a refusé l’effacement.",
            )
            // Only a refused request offers onRetry, along with the manual path through Android's
            // app storage settings.
            if (!accepted) {
                Text(
                    "Réessayez ou ouvrez les paramètres Android de SolsaLio, puis " +
                        "Stockage → Effacer les données.",
                )
                OutlinedButton(onRetry) { Text("Réessayer l’effacement Android") }
            }
        }
    }
}
