/*
 * Compose screens for an activation and renewal flow, with text in French. LicenceWelcome is a
 * simple entry page that hands control back through onOpen. MembershipScreen shows the state of an
 * AnnualAccess: its expiry date, or a prompt to renew. It checks a typed renewal code with
 * AnnualProof.checkCode before enabling onRenew, and can open a SupportThread. SupportThread keeps
 * the loaded messages in its own state and fetches only messages newer than the last id it holds,
 * through LicenceChat.sync on the IO dispatcher. Any message carrying a valid code gets a button
 * that feeds the code into the same onRenew callback.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default value is a lambda that does nothing, so a read with no provider above it yields a
 * harmless callback rather than an error.
 */
val LocalLicence = staticCompositionLocalOf<() -> Unit> { { } }

/**
 * Centred entry page with one button that calls onOpen; error is shown in the theme's error colour
 * only when it is non-null.
 */
@Composable
fun LicenceWelcome(onOpen: () -> Unit, error: String?) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Licence", style = MaterialTheme.typography.headlineLarge)
        Text("Générateur de codes d’activation et demandes de renouvellement")
        Spacer(Modifier.height(20.dp))
        SkinButton(onClick = onOpen) { Text("Générer un code") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The caller owns the loading, error and access state. The screen only raises callbacks and keeps
 * the typed code and the chat toggle as local state.
 */
@Composable
fun MembershipScreen(
    access: AnnualAccess?,
    busy: Boolean,
    error: String?,
    chat: LicenceChat,
    onRenew: (String) -> Unit,
    onRefresh: () -> Unit,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    onLock: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    val active = access?.active() == true
    // Seeded from active only on first composition, since remember has no key, so later changes to
    // access don't reopen or close the chat.
    var chatOpen by remember { mutableStateOf(active) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The way back to conversations exists only while access is active; otherwise the user
        // stays here.
        if (active) TextButton(onClose) { Text("Retour aux conversations") }
        Text("Mon abonnement", style = MaterialTheme.typography.headlineMedium)
        access?.let {
            // expires is read as epoch seconds and shown as a date in the device zone; for
            // example, 86400 shows as 1970-01-02 in UTC.
            val expiry = Instant.ofEpochSecond(it.expires).atZone(ZoneId.systemDefault()).toLocalDate()
            Text(if (active) "${it.username} · actif jusqu’au $expiry" else "${it.username} · abonnement à renouveler")
            if (!active) Text("Tes données sont conservées. Écris à Licence ou entre un nouveau code pour retrouver tes conversations et tes fichiers.")
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // With no access loaded, the user can only refresh or request a code, and those buttons
        // are hidden while a request is running.
        if (access == null) {
            if (!busy) {
                OutlinedButton(onRefresh) { Text("Vérifier l’accès") }
                OutlinedButton(onCreate) { Text("Obtenir un code d’abonnement") }
            }
        } else {
            // Input is trimmed and capped at 512 characters, and masked like a password.
            OutlinedTextField(code, { code = it.trim().take(512) }, label = { Text("Code de renouvellement") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // The check reruns only when code changes. Any exception becomes null, which shows the
            // invalid hint and keeps the renew button disabled.
            val month = remember(code) { runCatching { AnnualProof.checkCode(code) }.getOrNull() }
            if (code.isNotEmpty() && month == null) Text("Code incomplet ou signature invalide.")
            // The field is cleared right after the code is handed to onRenew.
            SkinButton({ onRenew(code); code = "" }, enabled = month != null && !busy) {
                Text(month?.let { "Renouveler pour $it" } ?: "Renouveler")
            }
            OutlinedButton(onClick = { chatOpen = !chatOpen }) {
                Text(if (chatOpen) "Fermer la discussion" else "Écrire à Licence")
            }
            // Passing onRenew lets a code received in the chat be applied in one tap.
            if (chatOpen) SupportThread(chat = chat, onUseCode = onRenew)
        }
        EmergencyEntry(true)
        TextButton(onLock) { Text("Verrouiller cette application") }
    }
}

/**
 * Support conversation with Licence; with [client] set, the thread is shown
 * from the operator's side.
 */
@Composable
fun SupportThread(
    chat: LicenceChat,
    client: String? = null,
    issue: ((String) -> String)? = null,
    onUseCode: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<LicenceMessage>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun sync(text: String? = null) {
        // Guard against overlapping requests: refresh, send and the initial load all share this
        // busy flag.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                // Sends the last known id, or 0 when the list is empty, so only newer messages
                // come back, and they are appended. A non-null text is also posted.
                val loaded = withContext(Dispatchers.IO) { chat.sync(messages.lastOrNull()?.id ?: 0L, text, client) }
                messages = messages + loaded
                // The draft is cleared only after a successful send, so a failed send keeps the
                // text.
                if (text != null) draft = ""
            } catch (error: CancellationException) { throw error }
            catch (e: Exception) { error = e.message ?: "Discussion indisponible." }
            finally { busy = false }
        }
    }
    // Runs the first load once each time the thread enters the composition.
    LaunchedEffect(Unit) { sync() }
    Text(
        if (client == null) "Licence · Assistance officielle" else "Discussion privée",
        style = MaterialTheme.typography.titleMedium,
    )
    messages.forEach { message ->
        Text(if (message.mine) "Vous" else if (client == null) "Licence" else "Abonné", style = MaterialTheme.typography.labelSmall)
        SelectionContainer { Text(message.text) }
        // A renewal code sent by the operator is one tap away.
        val code = remember(message.text) { runCatching { AnnualProof.checkCode(message.text) }.getOrNull() }
        // The button appears only for the other party's messages, only when a callback is given
        // and only when the text passes the code check.
        if (!message.mine && onUseCode != null && code != null) {
            OutlinedButton({ onUseCode(message.text) }) { Text("Activer pour $code") }
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    TextButton(onClick = { sync() }, enabled = !busy) { Text("Actualiser") }
    // The incident report only prefills the draft; it is sent with the message.
    if (issue != null && client != null) {
        // Replaces the whole draft with the generated report for this client.
        OutlinedButton(onClick = { draft = issue(client) }, enabled = !busy) { Text("Préparer le message d’incident") }
    }
    OutlinedTextField(
        draft,
        { draft = it.take(550) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (client == null) "Votre message à Licence" else "Votre réponse à l’abonné") },
    )
    // Sending is blocked while busy or when the draft is blank.
    SkinButton({ sync(draft) }, enabled = !busy && draft.isNotBlank()) { Text("Envoyer") }
}
