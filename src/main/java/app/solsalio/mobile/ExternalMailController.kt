/*
 * Runs an OpenPGP-encrypted external mailbox for the Compose UI. Each public action runs alone
 * through action, calls AccessClient on the IO dispatcher and writes its results into observable
 * state. The mailbox secret key is kept as a JSON system blob in the vault; it is read again for
 * each decryption and its buffers are zeroed after use. Each coroutine carries the epoch it
 * started under, and current is called after its suspending steps. Once clear bumps the epoch or
 * the vault locks, late results are dropped instead of applied.
 */
package app.solsalio.mobile

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solsalio.mail.OpenPgpMailbox
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ExternalMailController(
    internal val access: AccessClient, internal val vault: VaultStore, private val scope: CoroutineScope,
    private val onVaultChanged: () -> Unit = {}
) {
    // clear increments epoch, and action hands the current value to its block as the token. job
    // holds the latest launched coroutine so clear can cancel it.
    internal var epoch = 0; private var job: Job? = null
    var status by mutableStateOf("Vérifiez la disponibilité du courrier externe"); internal set
    var address by mutableStateOf<String?>(null); internal set
    var messages by mutableStateOf(listOf<String>()); private set
    var selected by mutableStateOf<JSONObject?>(null); private set
    var selectedId by mutableStateOf<String?>(null); private set
    // Maps a message id to its (subject, sender) pair. The map is replaced rather than mutated, so
    // Compose sees each change.
    var headers by mutableStateOf(mapOf<String, Pair<String, String>>()); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set

    // Aborts work started under an older epoch or after the vault was locked.
    internal fun current(version: Int) { if (epoch != version || !vault.isUnlocked()) throw CancellationException("Coffre verrouillé") }

    // A call made while busy or locked is dropped, not queued. CancellationException is rethrown
    // so cancellation never shows as an error. The error and busy fields are touched only if the
    // epoch is unchanged, because clear has already reset them for the new session.
    private fun action(block: suspend (Int) -> Unit) {
        if (busy || !vault.isUnlocked()) return
        val value = epoch; busy = true; error = null
        job = scope.launch {
            try { block(value) } catch (exception: CancellationException) {
                throw exception
            }
            catch (exception: Exception) {
                if (epoch == value && vault.isUnlocked()) error = exception.message?.take(180) ?: "Courrier indisponible."
            }
            finally { if (epoch == value) busy = false }
        }
    }

    fun refresh() = action { token ->
        val status = withContext(Dispatchers.IO) { access.mailStatus() }
        current(token)
        // When the gateway is disabled, address and messages keep their previous values.
        if (!status.optBoolean("enabled")) { this.status = "Passerelle externe non activée"; return@action }
        val active = status.optString("address").takeIf { it.isNotBlank() }
        // With no address chosen there is nothing to list, and the empty array yields an empty
        // messages list.
        val list = if (active == null) JSONArray() else withContext(Dispatchers.IO) { access.mailList().getJSONArray("messages") }
        current(token)
        address = active
        this.status = if (active == null) "Choisissez votre adresse externe" else "Boîte externe : $active"
        messages = (0 until list.length()).map { list.getJSONObject(it).getString("id") }
        loadHeaders(token)
    }

    private suspend fun loadHeaders(token: Int) {
        // Each call decrypts at most 12 ids that have no header yet, and moreHeaders fetches the
        // next batch. A failed decryption stores a placeholder pair, so that id is skipped by
        // later calls.
        messages.filterNot(headers::containsKey).take(12).forEach { id ->
            current(token)
            val preview = try {
                val value = withContext(Dispatchers.IO) { decryptMessage(id) }
                value.optString("subject").ifBlank { "Sans objet" } to value.optString("from")
            } catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { "Déchiffrement indisponible" to "Courriel externe" }
            current(token)
            headers = headers + (id to preview)
        }
    }

    fun moreHeaders() = action { token -> loadHeaders(token) }

    fun activate(alias: String) = action { token ->
        require(alias.matches(Regex("[a-z0-9][a-z0-9._-]{2,31}")) && ".." !in alias) { "Adresse invalide" }
        val preparedStatus = withContext(Dispatchers.IO) { access.mailStatus() }
        current(token)
        check(preparedStatus.optBoolean("enabled")) { "La passerelle externe n'est pas activée." }
        check(!preparedStatus.optBoolean("activated")) { "Une boîte est déjà activée. Aucune clé ne sera remplacée." }
        val keys = withContext(Dispatchers.IO) {
            // A key already prepared for the same alias is reused, so a retry after a failed
            // mailActivate publishes the same public key. A prepared key for a different alias
            // makes the call fail and leaves that key stored.
            val pending = vault.readSystemBlob("external-mailbox")
            if (pending != null) {
                try {
                    val value = JSONObject(pending.toString(Charsets.UTF_8))
                    check(value.getString("alias") == alias) { "Une activation est déjà préparée pour une autre adresse. Sa clé est conservée." }
                    OpenPgpMailbox.Keys(Base64.decode(value.getString("secret"), Base64.DEFAULT), value.getString("public"))
                } finally { pending.fill(0) }
            } else OpenPgpMailbox.generate("$alias@mailbox.example")
        }
        // The key is written to the vault before the server registers its public key, so an
        // activated address never lacks its secret locally. The finally block zeroes the secret
        // whether activation succeeds or fails.
        try {
            current(token)
            val saved = JSONObject().put("alias", alias)
                .put("secret", Base64.encodeToString(keys.secret, Base64.NO_WRAP))
                .put("public", keys.publicArmored).toString().toByteArray(Charsets.UTF_8)
            try {
                withContext(Dispatchers.IO) {
                    current(token)
                    vault.writeSystemBlob("external-mailbox", saved)
                }
            } finally { saved.fill(0) }
            current(token)
            val response = withContext(Dispatchers.IO) { access.mailActivate(alias, keys.publicArmored) }
            current(token)
            address = response.getString("address")
            status = "Boîte externe activée : $address"
        } finally { keys.secret.fill(0) }
    }

    fun read(id: String) = action { token ->
        selected = null; selectedId = id
        val value = withContext(Dispatchers.IO) { decryptMessage(id) }
        current(token)
        selected = value
        headers = headers + (id to (value.optString("subject").ifBlank { "Sans objet" } to value.optString("from")))
    }

    // This is blocking, and callers run it on the IO dispatcher. The secret, ciphertext and
    // plaintext buffers are zeroed on both the success and failure paths. A plaintext without the
    // expected schema value fails the require check.
    internal fun decryptMessage(id: String): JSONObject {
        val record = vault.readSystemBlob("external-mailbox") ?: throw IllegalStateException("Clé de boîte absente de ce coffre. Aucune réinitialisation n'a été effectuée.")
        val secret = try { Base64.decode(JSONObject(record.toString(Charsets.UTF_8)).getString("secret"), Base64.DEFAULT) } finally { record.fill(0) }
        val encrypted = try { Base64.decode(access.mailRead(id).getString("openPgp"), Base64.DEFAULT) } catch (exception: Throwable) { secret.fill(0); throw exception }
        return try {
            val plain = OpenPgpMailbox.decrypt(secret, encrypted)
            try { JSONObject(String(plain, Charsets.UTF_8)).also { require(it.getString("schema") == "solsalio-external-mail-v1") } } finally { plain.fill(0) }
        } finally { encrypted.fill(0); secret.fill(0) }
    }

    fun send(to: String, subject: String, body: String, draftId: String? = null, onAccepted: () -> Unit = {}) = action { token ->
        try { withContext(Dispatchers.IO) { access.mailSend(to.trim(), subject, body) } } catch (exception: IOException) {
            throw IllegalStateException("L'envoi n'a pas pu être confirmé. Le message peut déjà être en file ; vérifiez avant de le renvoyer.", exception)
        }
        current(token)
        // This runs as soon as the gateway accepts, before the local copy is saved. The caller
        // therefore learns of the send even if the vault write then fails.
        onAccepted()
        withContext(Dispatchers.IO) { current(token); vault.saveMail(MailItem(recipient = to, subject = subject, body = body, sent = true, external = true)); draftId?.let { vault.removeDraft(it) } }
        current(token); onVaultChanged(); status = "Courriel accepté par la passerelle SMTP ; livraison finale non garantie"
    }

    fun saveAttachment(index: Int) = action { token ->
        val value = requireNotNull(selected).getJSONArray("attachments").getJSONObject(index)
        withContext(Dispatchers.IO) {
            val bytes = Base64.decode(value.getString("base64"), Base64.DEFAULT)
            try { current(token); vault.saveAttachment(value.getString("name"), value.getString("mime"), bytes) } finally { bytes.fill(0) }
        }
        current(token); onVaultChanged(); status = "Pièce jointe ajoutée au coffre chiffré"
    }

    fun closeMessage() { selected = null; selectedId = null }
    fun dismiss() { error = null }
    // The epoch is bumped before cancelling, so the cancelled job's finally block sees a mismatch
    // and leaves busy as reset here.
    fun clear() {
        epoch += 1; job?.cancel(); job = null; address = null; messages = emptyList(); selected = null
        selectedId = null; headers = emptyMap(); busy = false; error = null; status = "Courrier fermé"
    }
}
