/*
 * Runs an end-to-end encrypted support chat between this device and the official support device,
 * or between that support device and a chosen client. ownKeys loads or creates the local OpenPGP
 * key pair in the vault. sync first verifies the support identity and republishes this device's
 * key, then fetches and checks the peer's key. It then optionally posts a signed, encrypted
 * message and finally verifies and decrypts the stored messages. Secret key bytes are zeroed after
 * every use, so each call reads the keys afresh from the vault.
 */
package app.solsalio.mobile

import android.util.Base64
import app.solsalio.mail.OpenPgpMailbox
import java.util.UUID
import org.json.JSONObject

class LicenceChat(private val vault: VaultStore, private val api: AccessClient) {
    @Synchronized private fun ownKeys() = vault.readSystemBlob("support-pgp")?.let {
        try { JSONObject(String(it, Charsets.UTF_8)).run { OpenPgpMailbox.Keys(Base64.decode(getString("secret"), Base64.DEFAULT), getString("public")) } } finally { it.fill(0) }
    } ?: OpenPgpMailbox.generate("assistance@mail.example").also { keys ->
        val bytes = JSONObject().put("secret", Base64.encodeToString(keys.secret, Base64.NO_WRAP)).put("public", keys.publicArmored).toString().toByteArray(Charsets.UTF_8)
        // A failed write wipes the fresh secret before rethrowing, and the serialized bytes are
        // always wiped.
        try { vault.writeSystemBlob("support-pgp", bytes) } catch (problem: Exception) { keys.secret.fill(0); throw problem } finally { bytes.fill(0) }
    }

    /**
     * Accepts the support device id only if it is 64 lowercase hex characters and is signed under
     * the SUPPORT trust root; otherwise it throws.
     */
    private fun official(): String {
        val response = api.memberCall("/v1/support/identity")
        val device = response.getString("device")
        require(device.matches(Regex("[a-f0-9]{64}")))
        AnnualProof.verify(SubscriptionTrust.SUPPORT, "solsalio-official-support-v1\n$device", response.getString("signature"))
        return device
    }

    /**
     * Binds this device id to the hash of its public key with this device's signature.
     */
    private fun register(keys: OpenPgpMailbox.Keys, me: String) { api.memberCall("/v1/support/key", JSONObject()
        .put("publicKey", keys.publicArmored).put("signature", api.sign("solsalio-support-key-v1\n$me\n${AnnualProof.hash(keys.publicArmored)}"))) }
    /**
     * The returned deviceKey must hex-encode to exactly the requested id, so the key binding is
     * verified with the key that the id itself names.
     */
    private fun peer(id: String): JSONObject { val response = api.memberCall("/v1/support/peer/$id"); require(AnnualProof.hex(AnnualProof.decode(response.getString("deviceKey"))) == id)
        AnnualProof.verify(response.getString("deviceKey"), "solsalio-support-key-v1\n$id\n${AnnualProof.hash(response.getString("publicKey"))}", response.getString("signature")); return response }
    /**
     * Fields are newline-joined and the ciphertext is reduced to its hash.
     */
    private fun signed(sender: String, recipient: String, nonce: String, encoded: String) = listOf("solsalio-support-message-v1", sender, recipient, nonce, AnnualProof.hash(encoded)).joinToString("\n")

    fun prepare() = ownKeys().let { keys -> try { register(keys, api.deviceId()) } finally { keys.secret.fill(0) } }
    /**
     * Skips publishing only when the stored marker equals the current device id, so a changed id
     * publishes again; the marker is written after prepare succeeds.
     */
    fun prepareOnce() { val own = api.deviceId(); val done = vault.readSystemBlob("support-key-published")?.let { try { String(it, Charsets.UTF_8) == own } finally { it.fill(0) } } == true
        if (done) return; prepare(); vault.writeSystemBlob("support-key-published", own.toByteArray(Charsets.UTF_8)) }

    fun sync(after: Long, text: String? = null, client: String? = null): List<LicenceMessage> {
        val official = official(); val own = api.deviceId()
        val peerId = client ?: official
        // Only the official support device may talk to an explicitly chosen client.
        if (client != null) require(own == official && client.matches(Regex("[a-f0-9]{64}")) && client != own)
        val keys = ownKeys(); try {
        register(keys, own); val peer = peer(peerId); val cleaned = text?.trim(); if (cleaned != null) {
            val clear = cleaned.toByteArray(Charsets.UTF_8)
            // Encrypts to both our own key and the peer's key, so sent messages stay readable
            // here; the nonce is 32 hex characters.
            val encrypted = try { Base64.encodeToString(OpenPgpMailbox.encryptSupport(clear, setOf(keys.publicArmored, peer.getString("publicKey"))), Base64.NO_WRAP) } finally { clear.fill(0) }; val nonce = UUID.randomUUID().toString().replace("-", "")
            api.memberCall("/v1/support/messages", JSONObject().put("peer", peerId).put("nonce", nonce).put("ciphertext", encrypted).put("signature", api.sign(signed(own, peerId, nonce, encrypted)))) }
        val stored = api.memberCall("/v1/support/messages/$peerId?after=$after").getJSONArray("messages"); return (0 until stored.length()).map { index ->
            val item = stored.getJSONObject(index); val sender = item.getString("sender"); val receiver = item.getString("peer"); val encrypted = item.getString("ciphertext")
            // Any message not exchanged between exactly these two devices throws and aborts the
            // whole list.
            require((sender == peerId && receiver == own) || (sender == own && receiver == peerId))
            // Our own messages are checked with our public key and the peer's with its verified
            // device key.
            AnnualProof.verify(if (sender == own) api.publicKey() else peer.getString("deviceKey"), signed(sender, receiver, item.getString("nonce"), encrypted), item.getString("signature"))
            val clear = OpenPgpMailbox.decrypt(keys.secret, Base64.decode(encrypted, Base64.DEFAULT)); try { LicenceMessage(item.getLong("id"), sender == own, String(clear, Charsets.UTF_8)) } finally { clear.fill(0) } }
        } finally { keys.secret.fill(0) } }
}
