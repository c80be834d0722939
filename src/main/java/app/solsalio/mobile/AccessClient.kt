/*
 * Manages an elliptic-curve signing key in the Android keystore and uses it to enroll, activate
 * and authenticate the device against a JSON HTTP service. Authentication fetches a challenge,
 * signs it and exchanges the signature for a bearer token, which is cached with its expiry.
 * Requests go through call, which checks the unlock callback and a generation counter before
 * sending and again before parsing, so clear() voids in-flight work. Endpoint methods run
 * authenticate() first and then call with authenticated = true. bearer and expiresAt are shared
 * state guarded by sessionLock.
 */
package app.solsalio.mobile

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * unlocked is polled before every key access and request. alias names the keystore entry, so a
 * different alias gets its own key pair and therefore a different deviceId.
 */
class AccessClient @JvmOverloads constructor(
    private val unlocked: () -> Boolean,
    private val alias: String = "solsalio-device-auth-v1",
) {
    companion object {
        const val BASE = "https://mail-service.example/mail-api/annual-demo"
    }

    // Bumped by clear(); requests started under an older value are rejected.
    @Volatile private var generation = 0L
    /**
     * Null until authenticate stores a token, and null again after clear(); read and written only
     * under sessionLock.
     */
    private var bearer: String? = null
    /**
     * Expiry in epoch milliseconds; 0 makes the next authenticate() run a full handshake.
     */
    private var expiresAt = 0L
    private val sessionLock = Any()

    private fun checkUnlocked() {
        if (!unlocked()) error("Déverrouillez le coffre.")
    }

    /**
     * epoch is the generation captured when an operation started; a clear() since then makes it
     * differ, so the operation fails.
     */
    private fun checkCurrent(epoch: Long) {
        checkUnlocked()
        if (generation != epoch) error("Session verrouillée. Reconnectez l'appareil.")
    }

    /**
     * Incrementing under the same lock that authenticate uses to store a token means a handshake
     * racing with clear() sees the new generation and drops its token.
     */
    fun clear() = synchronized(sessionLock) {
        generation++
        bearer = null
        expiresAt = 0L
    }
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Creates the key pair lazily on first use, then passes its KeyInfo to
     * AppVariant.verifyDeviceKey before returning it. Every signature and public-key lookup goes
     * through here, so the unlock check runs each time.
     */
    private fun key(): PrivateKey {
        checkUnlocked()
        val store = keyStore()
        if (!store.containsAlias(alias)) {
            // Prefer StrongBox, fall back to the regular keystore when it is missing.
            try {
                generateKey(true)
            } catch (_: StrongBoxUnavailableException) {
                generateKey(false)
            }
        }
        val key = store.getKey(alias, null) as PrivateKey
        val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            .getKeySpec(key, KeyInfo::class.java)
        AppVariant.verifyDeviceKey(info)
        return key
    }

    private fun generateKey(strongBox: Boolean) {
            // P-256 key restricted to SHA-256, matching the SHA256withECDSA signatures made in
            // sign and authenticate.
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .apply { setIsStrongBoxBacked(strongBox) }
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(spec)
                generateKeyPair()
            }
    }

    /**
     * URL-safe, single-line and unpadded: 4 bytes give 6 characters rather than 8 ending in "==".
     */
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    /**
     * key() runs first so the entry exists. The ID is the SHA-256 of the encoded public key as 64
     * lowercase hex characters; "and 255" turns byte -1 into 255, printed as "ff".
     */
    fun deviceId(): String {
        key()
        val certificate = keyStore().getCertificate(alias)
        return MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    fun publicKey(): String {
        key()
        val certificate = keyStore().getCertificate(alias)
        return encode(certificate.publicKey.encoded)
    }

    /**
     * Signs the UTF-8 bytes of message and returns the encoded signature.
     */
    fun sign(message: String): String {
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key())
            update(message.toByteArray())
        }
        return encode(signer.sign())
    }

    /**
     * Generic authenticated request; path must still pass call's prefix check.
     */
    fun memberCall(path: String, body: JSONObject? = null): JSONObject {
        authenticate()
        return call(path, body, true)
    }
    /**
     * Unauthenticated. The signed text joins a fixed tag, the public key, the name and
     * AnnualProof.hash(code) with newlines, while the raw code is also sent in the body.
     */
    fun enroll(name: String, code: String): JSONObject {
        val publicKey = publicKey()
        AnnualProof.checkCode(code, deviceId())
        return call("/v1/subscription/enroll", JSONObject()
            .put("publicKey", publicKey)
            .put("username", name)
            .put("code", code)
            .put("signature", sign(
                listOf("solsalio-enroll-v1", publicKey, name, AnnualProof.hash(code)).joinToString("\n")
            )))
    }

    private fun call(path: String, body: JSONObject? = null, authenticated: Boolean = false): JSONObject {
        val epoch = generation
        checkCurrent(epoch)
        // Only paths under /v1/ or exactly /v2/skins are appended to BASE; anything else throws
        // before any network access.
        require(path.startsWith("/v1/") || path == "/v2/skins")
        val token = if (authenticated) {
            synchronized(sessionLock) {
                checkCurrent(epoch)
                // Authenticated callers must have run authenticate() first, otherwise this throws;
                // the token is read under the lock.
                requireNotNull(bearer)
            }
        } else {
            null
        }
        fun header(builder: Request.Builder) {
            builder.header("Accept", "application/json")
            if (authenticated) builder.header("Authorization", "Bearer $token")
        }
        // Request bytes are capped at 16,384 and zeroed in the finally block once the call
        // finishes or fails.
        val encoded = body?.toString()?.toByteArray()
        try {
            val request = Request.Builder()
                .url("$BASE$path")
                .also(::header)
                .also { builder ->
                    encoded?.also {
                        require(it.size <= 16_384)
                        builder.post(it.toRequestBody("application/json".toMediaType()))
                    }
                }
                .build()
            // Single-message reads may return up to 12 shl 20 = 12,582,912 bytes; every other
            // response is limited to 128 shl 10 = 131,072 bytes.
            val limit = if (path.startsWith("/v1/mail/messages/")) 12 shl 20 else 128 shl 10
            return AppNetwork.http().newCall(request).execute().use {
                // Any status outside 200..299 becomes an IllegalStateException carrying a
                // user-facing message chosen by code.
                if (it.code !in 200..299) error(
                    when(it.code){401->"Aucun accès pour cet appareil. Créez un compte ou vérifiez votre connexion."; 429->"Trop de tentatives. Réessayez dans une minute."; 409->"Identifiant indisponible ou opération en conflit avec un compte existant."; 402->"Votre abonnement est à renouveler."; 422->"Certaines valeurs sont invalides. Vérifiez le formulaire."; 403->"Code déjà utilisé, appareil révoqué ou accès refusé."; 404->"Compte ou correspondant indisponible."; else->"Service indisponible (HTTP ${it.code})."})
                // Reads in 8 KiB chunks and fails as soon as the running total would pass limit,
                // so an oversized body is never fully buffered; the scratch buffer is zeroed
                // afterwards.
                val raw = requireNotNull(it.body).byteStream().use { stream -> val buffer = ByteArray(8192); val output = ByteArrayOutputStream(); try { while (true) { val count=stream.read(buffer); if(count<0) break; require(output.size()+count<=limit); output.write(buffer,0,count) }; output.toByteArray() } finally { buffer.fill(0) } }
                // The generation is rechecked after the round trip, so a clear() during the
                // request discards the response; raw bytes are zeroed after parsing.
                try { require(raw.size <= limit); checkCurrent(epoch); JSONObject(String(raw)) } finally { raw.fill(0) }
            }
        } finally {
            encoded?.fill(0)
        }
    }

    /**
     * Registers the trimmed invitation with this device's public key, then immediately obtains a
     * session token.
     */
    fun activate(invitation: String) {
        key()
        val certificate = keyStore().getCertificate(alias)
        val key = encode(certificate.publicKey.encoded)
        call("/v1/devices/activate", JSONObject().put("invitation", invitation.trim()).put("publicKey", key))
        authenticate()
    }

    /**
     * Handshake: request a challenge for the device ID, confirm the expected message, sign it and
     * exchange the signature for a token with an expiry in seconds.
     */
    fun authenticate() {
        val epoch = generation
        checkCurrent(epoch)
        synchronized(sessionLock) {
            checkCurrent(epoch)
            // A cached token is reused only when more than 30 seconds remain; one expiring in 20
            // seconds triggers a new handshake.
            if (bearer != null && expiresAt > System.currentTimeMillis() + 30_000) return
        }
        val id = deviceId()
        val challenge = call("/v1/auth/challenge", JSONObject().put("deviceId", id))
        val nonce = challenge.getString("nonce")
        val message = "solsalio-auth-v1\n$BASE\n$id\n$nonce"
        // The device signs only the exact string it builds itself; a server message that differs
        // in any field is rejected.
        require(challenge.getString("message") == message) { "Défi d'authentification invalide." }
        val proof = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key())
            update(message.toByteArray())
        }.sign()
        val session = try {
            call(
                "/v1/auth/session",
                JSONObject().put("deviceId", id).put("nonce", nonce).put("signature", encode(proof)),
            )
        } finally {
            // Signature bytes are zeroed whether or not the session call succeeds.
            proof.fill(0)
        }
        synchronized(sessionLock) {
            // Rechecked under the lock so a clear() during the handshake prevents storing the
            // token. expiresIn is in seconds: 900 gives now plus 900,000 ms.
            checkCurrent(epoch)
            bearer = session.getString("token")
            expiresAt = System.currentTimeMillis() + session.getLong("expiresIn") * 1000
        }
    }

    fun bootstrap(): JSONObject {
        authenticate()
        return call("/v1/bootstrap", authenticated = true)
    }

    fun account(): JSONObject {
        authenticate()
        return call("/v1/account", authenticated = true)
    }

    fun registerAccount(username: String): JSONObject {
        authenticate()
        return call("/v1/account", JSONObject().put("username", username), true)
    }
    /**
     * The only request sent to the /v2 path; the skin is validated before serialisation.
     */
    fun publishSkin(skin: Skin): JSONObject {
        authenticate()
        return call("/v2/skins", skin.validate().json(), true)
    }

    fun turn(): JSONObject {
        authenticate()
        return call("/v1/calls/turn", JSONObject(), true)
    }

    fun createRoom(): JSONObject {
        authenticate()
        return call("/v1/calls/rooms", JSONObject(), true)
    }
    /**
     * Room operations send the room ID together with its capability string.
     */
    fun joinRoom(id: String, capability: String): JSONObject {
        authenticate()
        return call(
            "/v1/calls/join",
            JSONObject().put("roomId", id).put("capability", capability),
            true,
        )
    }
    fun closeRoom(id: String, capability: String): JSONObject {
        authenticate()
        return call(
            "/v1/calls/close",
            JSONObject().put("roomId", id).put("capability", capability),
            true,
        )
    }

    fun mailStatus(): JSONObject {
        authenticate()
        return call("/v1/mail/status", authenticated = true)
    }

    fun mailActivate(alias: String, key: String): JSONObject {
        authenticate()
        return call(
            "/v1/mail/activate",
            JSONObject().put("alias", alias).put("publicKey", key),
            true,
        )
    }

    fun mailList(): JSONObject {
        authenticate()
        return call("/v1/mail/messages", authenticated = true)
    }

    fun mailRead(id: String): JSONObject {
        // Accepts 10 to 12 digits, a hyphen and 32 lowercase hex characters, rejecting other input
        // before any network access.
        require(Regex("[0-9]{10,12}-[a-f0-9]{32}").matches(id))
        authenticate()
        return call(
            "/v1/mail/messages/$id",
            authenticated = true,
        )
    }

    /**
     * externalAcknowledged is always sent as true.
     */
    fun mailSend(to: String, subject: String, body: String): JSONObject {
        authenticate()
        return call(
            "/v1/mail/send",
            JSONObject()
                .put("to", to)
                .put("subject", subject)
                .put("body", body)
                .put("externalAcknowledged", true),
            true,
        )
    }
}
